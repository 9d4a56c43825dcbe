/*
 * Shows and edits the default profile: a name field, a message field, hidden login and password
 * fields with a check button, and a list of parameter groups whose colors can be picked.
 * onCreateView takes the profile from the application context singleton and fills the fields
 * through Refresh before any text watcher is attached. It then wires watchers that copy each edit
 * into the profile, stamp it with the current version and save it through Profil.Enregistrer. The
 * check button starts the RecupererProfil service. ReceiveInfo is registered in onStart and
 * removed in onStop, and listens on one local broadcast action to show a toast, toggle the wait
 * cursor or refresh the fields.
 */
package com.brivazo.wear.fragments.ParamProfil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.GroupeParam;
import com.application.taf.wear.commun.Metier.Profil;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdaptaterGroupParams;
import com.brivazo.wear.services.RecupererProfil;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;

import java.util.List;

public class ParamProfil extends StdFragment
{
    /**
     * Each call returns the application context singleton, so callers see the current instance
     * rather than one cached when the fragment was created.
     */
    private MobileApplicationContext mCtxt(){return MobileApplicationContext.getInstance();}

    /**
     * Profile shared by every watcher and by the color dialog; it is taken from profilParDefault()
     * in onCreateView, so it is null until then.
     */
    private Profil profilActif;
    private EditText txtNom;
    private Button cmdVerifierCompte;
    private Button cmdGetData;

    private EditText txtMDP;
    private EditText txtCompte;

    private EditText txtMessageAlert;

    public ParamProfil()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.param_profil, container, false);

        mCtxt().setMode(MobileApplicationContext.eMode.PARAM_AVANCE);
        ((MyActivity) getActivity()).setTitle(getString(R.string.Profil));

        profilActif = mCtxt().profilParDefault();

        txtNom = (EditText) rootView.findViewById(R.id.txtNom);

        cmdVerifierCompte = (Button) rootView.findViewById(R.id.cmdVerifierCompte);

        cmdGetData = (Button) rootView.findViewById(R.id.cmdGetData);

        txtMDP = (EditText) rootView.findViewById(R.id.txtMDP);
        txtCompte = (EditText) rootView.findViewById(R.id.txtCompte);

        txtMessageAlert = (EditText) rootView.findViewById(R.id.txtMessageAlert);

        // Runs before the watchers below are attached, so loading the stored values into the
        // fields does not trigger saves.
        Refresh();
        // A positive IDProfilSynchro locks the login field, the password field and the check
        // button; a null, zero or negative value leaves them editable. Refresh applies the same
        // rule.
        if (profilActif.getIDProfilSynchro() != null && profilActif.getIDProfilSynchro()>0){
            txtCompte.setEnabled(false);
            txtMDP.setEnabled(false);
            cmdVerifierCompte.setEnabled(false);

        }
        else
        {
            txtCompte.setEnabled(true);
            txtMDP.setEnabled(true);
            cmdVerifierCompte.setEnabled(true);

        }

        TextView textView13 = (TextView)rootView.findViewById(R.id.textView13);
        TextView textView9 = (TextView)rootView.findViewById(R.id.textView9);
        TextView textView10 = (TextView)rootView.findViewById(R.id.textView10);
        // The account widgets and their labels are hidden, but their enabled state still follows
        // the rule above.
        txtCompte.setVisibility(View.GONE);
        txtMDP.setVisibility(View.GONE);
        cmdVerifierCompte.setVisibility(View.GONE);
        textView13.setVisibility(View.GONE);
        textView9.setVisibility(View.GONE);
        textView10.setVisibility(View.GONE);
        // Shows the wait cursor, then starts RecupererProfil with import set to false; in this
        // class, only a broadcast carrying show=false hides the cursor again.
        cmdVerifierCompte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyActivity)getActivity()).showWaitCursor(getString(R.string.Patientez),getString(R.string.GetData));
                Intent iService = new Intent(MobileApplicationContext.getInstance(), RecupererProfil.class);
                iService.putExtra("import",false);
                MobileApplicationContext.getInstance().startService(iService);
            }
        });
        cmdGetData.setVisibility(View.GONE);
        cmdGetData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data button is hidden, and a click on it only disables the button itself.
                cmdGetData.setEnabled(false);

            }
        });


        // Every keystroke sets the profile name, stamps the current version and saves the profile;
        // afterTextChanged then saves it once more, so one edit writes the profile twice.
        txtNom.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                profilActif.setNom(s.toString());
                profilActif.setVersion(mCtxt().getVersion());
                Profil.Enregistrer(mCtxt().getBddParam(),profilActif);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (profilActif!=null)
                    Profil.Enregistrer(mCtxt().getBddParam(),profilActif);
            }
        });
        // Same pattern as the name watcher, applied to the password.
        txtMDP.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                profilActif.setMdp(s.toString());
                profilActif.setVersion(mCtxt().getVersion());
                Profil.Enregistrer(mCtxt().getBddParam(),profilActif);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (profilActif!=null)
                    Profil.Enregistrer(mCtxt().getBddParam(),profilActif);
            }
        });
        // Same pattern as the name watcher, applied to the login.
        txtCompte.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                profilActif.setLogin(s.toString());
                profilActif.setVersion(mCtxt().getVersion());
                Profil.Enregistrer(mCtxt().getBddParam(),profilActif);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (profilActif!=null)
                    Profil.Enregistrer(mCtxt().getBddParam(),profilActif);
            }
        });
        // Filled before its watcher is attached, for the same reason as the Refresh call above.
        txtMessageAlert.setText(MobileApplicationContext.getInstance().profilParDefault().getMessageUser());
        txtMessageAlert.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                profilActif.setMessageUser(s.toString());
                profilActif.setVersion(mCtxt().getVersion());
                Profil.Enregistrer(mCtxt().getBddParam(),profilActif);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (profilActif!=null)
                    Profil.Enregistrer(mCtxt().getBddParam(),profilActif);
            }
        });

        // Only the groups matching the keys DEF and TIMER are listed.
        List<GroupeParam> groupeParams = profilActif.getMesParams().getByGroup(new String[]{"DEF","TIMER"});
        RecyclerView rcv = (RecyclerView) rootView.findViewById(R.id.rcvGroupParams);

        rcv.setLayoutManager(new LinearLayoutManager(MobileApplicationContext.getInstance()));
        rcv.setItemAnimator(new DefaultItemAnimator());
        rcv.addItemDecoration(new DividerItemDecoration());

        AdaptaterGroupParams adaptaterGroupParams = new AdaptaterGroupParams(R.layout.group_param,groupeParams);
        // Clicking a color parameter opens a flower-wheel picker; the live selection callback does
        // nothing, so only the confirm button stores a color.
        adaptaterGroupParams.setOnChoiseColor(param -> {
            ColorPickerDialogBuilder.with(getActivity())
                    .setTitle(MobileApplicationContext.getInstance().getString(R.string.ChoisirUneCouleur))
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener()
                    {
                        @Override
                        public void onColorSelected(int selectedColor) {

                        }
                    })
                    .setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.Valider), (dialog, selectedColor, allColors) -> {
                        // Stored as hex RGB, alpha channel dropped
                        param.setValue("#"+ String.format("%06X", selectedColor & 0x00ffffff));
                        // For example, a selection of 0xFF0000FF masks to 0x0000FF, and %06X pads
                        // it to #0000FF. The value is saved under the profile's ID, then the
                        // profile's version is bumped and the profile is saved to the parameter
                        // store.
                        param.enregistrer(MobileApplicationContext.getInstance().getBdd(),profilActif.getID());

                        profilActif.setVersion(mCtxt().getVersion());
                        Profil.Enregistrer(mCtxt().getBddParam(),profilActif);

                        // Redraws the list so the new color appears.
                        adaptaterGroupParams.notifyDataSetChanged();
                    })
                    .setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.Annuler), (dialog, which) -> {

                    })
                    .build()
                    .show();

        });
        rcv.setAdapter(adaptaterGroupParams);


        txtCompte.setVisibility(View.GONE);
        txtMDP.setVisibility(View.GONE);
        cmdVerifierCompte.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Copies the login, password and name from the profile into the fields and reapplies the lock
     * rule. When it is called after the watchers exist, as with a refresh broadcast, each setText
     * fires its watcher, which writes the same value back and saves the profile.
     */
    private void Refresh()
    {
        txtCompte.setText(profilActif.getLogin());
        txtMDP.setText(profilActif.getMdp());
        if (profilActif.getIDProfilSynchro() != null && profilActif.getIDProfilSynchro()>0)
        {
            txtCompte.setEnabled(false);
            txtMDP.setEnabled(false);
            cmdVerifierCompte.setEnabled(false);

        }
        else
        {
            txtCompte.setEnabled(true);
            txtMDP.setEnabled(true);
            cmdVerifierCompte.setEnabled(true);

        }
        txtNom.setText(profilActif.getNom());

    }
    /**
     * Created in onStart and cleared in onStop, so each start registers a fresh receiver and each
     * stop unregisters that same one.
     */
    private ReceiveInfo receiveInfo;
    @Override
    public void onStart() {
        receiveInfo=new ReceiveInfo();
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).registerReceiver(receiveInfo, new IntentFilter("com.brivazo.web.recuperer.profil"));
        super.onStart();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).unregisterReceiver(receiveInfo);
        receiveInfo = null;
        super.onStop();
    }

    class ReceiveInfo extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first extra present is acted on, checked in the order finishWithSuccess,
            // show, refresh; an intent carrying none of them is ignored.
            if ("com.brivazo.web.recuperer.profil".equals(intent.getAction()))
            {

                if (intent.hasExtra("finishWithSuccess")){
                    Toast.makeText(MobileApplicationContext.getInstance(),intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
                }
                else if (intent.hasExtra("show")){
                    // show=true displays the wait cursor with the title and message extras, while
                    // false hides it.
                    if (intent.getBooleanExtra("show",false))
                        ((MyActivity)getActivity()).showWaitCursor(intent.getStringExtra("title"),intent.getStringExtra("message"));
                    else
                        ((MyActivity)getActivity()).hideWaitCursor();
                }
                else if (intent.hasExtra("refresh")){
                    // refresh=true reloads the fields. false sets IDProfilSynchro to 0 on the
                    // object that profilParDefault() returns and shows a general error toast,
                    // without refreshing the fields.
                    if (intent.getBooleanExtra("refresh",false))
                        Refresh();
                    else {
                        MobileApplicationContext.getInstance().profilParDefault().setIDProfilSynchro(0);
                        Toast.makeText(MobileApplicationContext.getInstance(),MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
