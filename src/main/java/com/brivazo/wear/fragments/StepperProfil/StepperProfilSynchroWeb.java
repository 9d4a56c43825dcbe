/*
 * Stepper page that recovers an existing profile from the synchronisation server. Credentials are
 * typed in or read from a scanned QR code holding JSON. SynchroniserProfil stores the server
 * address and credentials, shows a wait cursor and starts the RecupererProfil service with the
 * import extra. The service reports back as local broadcasts on the
 * com.brivazo.web.recuperer.profil action, which ReceiveInfo handles only between onStart and
 * onStop. A successful refresh calls the listener's terminer, while a failed one clears the synced
 * profile id and shows an error.
 */
package com.brivazo.wear.fragments.StepperProfil;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.CaptureActivityPortrait;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.services.RecupererProfil;
import com.brivazo.wear.ui.FragmentIntentIntegrator;
import com.brivazo.wear.ui.StdFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class StepperProfilSynchroWeb extends StdFragment {
    surRetourListener surRetourListener;

    EditText txtMDP,txtCompte;
    TextView txtServer,lbServeur;
    EditText etxtServer;
    private ReceiveInfo receiveInfo;
    /**
     * Counts taps on the server label while the read-only text is showing.
     */
    private int countClick;

    public interface surRetourListener {
        void terminer();
    }

    public void setOnDialogResultListener(surRetourListener surRetourListener) {
        this.surRetourListener = surRetourListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.stepper_profil_synchro_web,container,false);

        txtMDP= (EditText) rootView.findViewById(R.id.txtMDP);
        txtCompte= (EditText) rootView.findViewById(R.id.txtCompte);
        lbServeur= (TextView) rootView.findViewById(R.id.lbServeur);
        txtServer= (TextView) rootView.findViewById(R.id.txtServer);
        etxtServer= (EditText) rootView.findViewById(R.id.etxtServer);

        ImageButton qrCodeButton = (ImageButton) rootView.findViewById(R.id.cmdQrCode);

        // Reset on every view creation, so a partial run of taps does not carry over to a
        // recreated view.
        countClick=0;

        txtServer.setText(MobileApplicationContext.getInstance().getWebSiteSynchro());
        etxtServer.setText(MobileApplicationContext.getInstance().getWebSiteSynchro());
        // Ten clicks on the label switch the server field to edit mode; one more click saves it
        lbServeur.setOnClickListener(arg0 -> {
            // In read-only mode, taps 1 to 9 only count. The tenth tap swaps to the editable field
            // and restarts the count at 0.
            if(txtServer.getVisibility()== View.VISIBLE) {
                countClick++;
                if(countClick==10) {
                    etxtServer.setVisibility(View.VISIBLE);
                    txtServer.setVisibility(View.GONE);
                    countClick=0;
                }
            }
            else {
                etxtServer.setVisibility(View.GONE);
                txtServer.setVisibility(View.VISIBLE);
                txtServer.setText(etxtServer.getText().toString());
                MobileApplicationContext.getInstance().setWebSiteSynchro(etxtServer.getText().toString());
            }
        });

        Initialiser();

        qrCodeButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Configures the scanner for QR codes only, in a portrait capture activity and
                    // with no beep. The scan result comes back through onActivityResult.
                    FragmentIntentIntegrator scanIntegrator = new FragmentIntentIntegrator(StepperProfilSynchroWeb.this);
                    scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
                    scanIntegrator.setDesiredBarcodeFormats("QR_CODE");
                    scanIntegrator.setPrompt("");
                    scanIntegrator.setCameraId(0);
                    scanIntegrator.setBeepEnabled(false);
                    scanIntegrator.setBarcodeImageEnabled(true);
                    scanIntegrator.setOrientationLocked(true);

                    scanIntegrator.initiateScan();
                } catch (ActivityNotFoundException anfe) {
                    // If no activity can handle the scan, a short toast is shown and nothing else
                    // changes.
                    Toast.makeText(getActivity(), R.string.NoScannerFound, Toast.LENGTH_SHORT).show();
                }
            }
        }));

        ImageButton cmdSuivant=(ImageButton) rootView.findViewById(R.id.cmdSuivant);
        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(v -> SynchroniserProfil()));

        return rootView;
    }

    /**
     * Called both from Suivant and after a valid QR scan.
     */
    private void SynchroniserProfil() {
        // The editable field always holds the current address in either mode, because it is filled
        // at start, by a QR code and by editing, so it is the one saved.
        MobileApplicationContext.getInstance().setWebSiteSynchro(etxtServer.getText().toString());
        MobileApplicationContext.getInstance().notifyShowWaitCursor(MobileApplicationContext.getInstance().getString(R.string.Patientez), getString(R.string.GetData));
        // Login and password are put on the shared profile before the service is started.
        MobileApplicationContext.getInstance().profilSVG.setLogin(txtCompte.getText().toString());
        MobileApplicationContext.getInstance().profilSVG.setMdp(txtMDP.getText().toString());

        final Intent intentExport = new Intent(MobileApplicationContext.getInstance(), RecupererProfil.class);
        // Only the import flag travels in the intent; login, password and server are set on the
        // application context above.
        intentExport.putExtra("import",true);

        MobileApplicationContext.getInstance().startService(intentExport);
    }

    @Override
    public void onStart() {
        receiveInfo=new ReceiveInfo();
        // A new receiver is registered on each start, for the single action the service reports
        // on. Broadcasts sent while the fragment is stopped are not received.
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).registerReceiver(receiveInfo, new IntentFilter("com.brivazo.web.recuperer.profil"));
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregisters the same instance, then drops it so the next onStart creates a fresh one.
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).unregisterReceiver(receiveInfo);
        receiveInfo=null;
        super.onStop();
    }

    private void Initialiser() {
        ((MyActivity) getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.NouveauProfil));
        ((MyActivity)getActivity()).backButton.setVisibility(View.VISIBLE);
        ((MyActivity) getActivity()).toggleDrawerButton.setVisibility(View.GONE);

        ((MyActivity) getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.NouveauProfil));
        // A missing FirstProfil key reads as false and shows cancel; for the first profile it is
        // hidden.
        if (getArguments().getBoolean("FirstProfil"))
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.GONE);
        else
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);
        ((MyActivity) getActivity()).cmdSupprimer.setVisibility(View.GONE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null when the request code is not the scanner's, and the
        // result is then passed on to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        //If this is the result we were looking for retrieve needed data
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                //Scan cancelled
                Toast.makeText(MobileApplicationContext.getInstance(), R.string.Annule, Toast.LENGTH_SHORT).show();
            } else {

                try {
                    JSONObject jsonObj = new JSONObject(scanResult.getContents());

                    // The code must contain a JSON object such as
                    // {"login":"a","mdp":"b","server":"s"}. login and mdp are required, while
                    // server is optional; without it the current address stays. Text that is not
                    // JSON, or lacks either required key, gives the unrecognized-format toast.
                    if (jsonObj.has("login") && jsonObj.has("mdp")) {
                        txtCompte.setText(jsonObj.getString("login"));
                        txtMDP.setText(jsonObj.getString("mdp"));
                        if (jsonObj.has("server")) {
                            txtServer.setText(jsonObj.getString("server"));
                            etxtServer.setText(jsonObj.getString("server"));

                            MobileApplicationContext.getInstance().setWebSiteSynchro(jsonObj.getString("server"));
                        }

                        // A valid code starts the recovery at once, without a tap on Suivant.
                        SynchroniserProfil();
                    } else
                        //Format not recognized by the app
                        Toast.makeText(MobileApplicationContext.getInstance(), R.string.FormaNonReconnu, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    //Format not recognized by the app
                    Toast.makeText(MobileApplicationContext.getInstance(), R.string.FormaNonReconnu, Toast.LENGTH_SHORT).show();
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the service's broadcasts. Only the first present extra is acted on, checked in the
     * order finishWithSuccess, show, refresh.
     */
    class ReceiveInfo extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction()!=null && intent.getAction().equals("com.brivazo.web.recuperer.profil")) {
                if(intent.hasExtra("finishWithSuccess")) {
                    // A non-empty message is shown as a toast. The message extra must be present,
                    // since equals is called on it.
                    if(!intent.getStringExtra("message").equals(""))
                        Toast.makeText(MobileApplicationContext.getInstance(), intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
                }
                else if (intent.hasExtra("show")) {
                    // When show is true the wait cursor opens with the given title and message;
                    // when false it is hidden.
                    if (intent.getBooleanExtra("show", false))
                        ((MyActivity) getActivity()).showWaitCursor(intent.getStringExtra("title"), intent.getStringExtra("message"));
                    else
                        ((MyActivity) getActivity()).hideWaitCursor();
                }
                else if(intent.hasExtra("refresh")) {
                    // A true refresh ends the stepper through terminer, which needs a registered
                    // listener.
                    if(intent.getBooleanExtra("refresh",false))
                        surRetourListener.terminer();
                    else {
                        // On failure the synced profile id is reset to 0 and a general error toast
                        // is shown. The page stays open, so Suivant can be tapped again.
                        MobileApplicationContext.getInstance().profilSVG.setIDProfilSynchro(0);
                        Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
