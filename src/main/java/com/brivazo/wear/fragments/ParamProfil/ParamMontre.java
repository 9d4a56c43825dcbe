/*
 * Shows the default profile's parameters of groups FACE, AFFE, PLAN, SEQUENCE and SYNTHVOC,
 * together with the watch linked to that profile. The search button opens ChoisirMontre as a child
 * dialog. Its listener writes the chosen id into the text field and the profile, stamps the
 * version and saves. Choosing the entry equal to the localized aucuneMontre string clears the link
 * instead.
 */
package com.brivazo.wear.fragments.ParamProfil;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.application.taf.wear.commun.Metier.GroupeParam;
import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdaptaterGroupParams;
import com.brivazo.wear.fragments.Dialog.ChoisirMontre;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;

import java.util.List;

public class ParamMontre extends StdFragment {
    private MobileApplicationContext mCtxt () { return MobileApplicationContext.getInstance(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_montre, container, false);
        // Puts the shared context into PARAM_AVANCE mode, as ParamAlerte does.
        mCtxt().setMode(MobileApplicationContext.eMode.PARAM_AVANCE);
        ((MyActivity) getActivity()).setTitle(getString(R.string.Profil));

        // Définition de la liste des paramètres
        List<GroupeParam> listGroupes =   mCtxt().profilParDefault().getMesParams().getByGroup(new String[] {"FACE", "AFFE", "PLAN", "SEQUENCE", "SYNTHVOC"});

        RecyclerView rcvGroupsParams;
        rcvGroupsParams = (RecyclerView) view.findViewById(R.id.rcvGroupParams);
        rcvGroupsParams.setLayoutManager(new LinearLayoutManager(MobileApplicationContext.getInstance()));
        rcvGroupsParams.setItemAnimator(new DefaultItemAnimator());
        rcvGroupsParams.addItemDecoration( new DividerItemDecoration());
        AdaptaterGroupParams adapter3 = new AdaptaterGroupParams(R.layout.group_param, listGroupes);
        rcvGroupsParams.setAdapter(adapter3);

        // Gère la partie montre associée
        final EditText txtNomMontre = (EditText) view.findViewById(R.id.txtMontreAssociee);

        ImageButton cmdRechercherMAC = (ImageButton) view.findViewById(R.id.cmdRechercherMAC);
        // Fetched once here and captured by the dialog listener, so every later choice edits and
        // saves this same object.
        final Profil profil = mCtxt().profilParDefault();
        cmdRechercherMAC.setOnClickListener(OneTimeClickEventFilter.with(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                final ChoisirMontre choisirMontre = new ChoisirMontre();
                choisirMontre.setOnDialogResultListener(new ChoisirMontre.ChoisirMontreDialogListener() {
                    @Override
                    public void onFinishEditDialog(String idMontre) {
                        // A result equal to the localized aucuneMontre text is mapped to an empty
                        // id, so the profile stores "" and not the label. Any other string is
                        // stored as given.
                        if (!idMontre.equals(mCtxt().getString(R.string.aucuneMontre))) {
                            txtNomMontre.setText(idMontre);
                            profil.setMontre(idMontre);
                        }
                        else {
                             txtNomMontre.setText("");
                            profil.setMontre("");
                        }

                        // The profile is saved on every dialog result, including when the same
                        // watch is chosen again.
                        profil.setVersion(mCtxt().getVersion());
                        profil.Enregistrer(mCtxt().getBddParam(), profil);
                    }
                });
                // getChildFragmentManager attaches the dialog to this fragment rather than to the
                // activity.
                choisirMontre.show(getChildFragmentManager(), "CHOIX_MONTRE");
            }

        }));

        // Filled from the profile when the view is created. Afterwards this code changes the field
        // only through the dialog listener, and nothing here writes typed text back to the
        // profile.
        txtNomMontre.setText(profil.getMontre());
        return view;
    }
}
