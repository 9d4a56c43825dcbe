/*
 * Last page of new-profile creation, where the user picks the watch linked to the profile. The
 * field is filled from the shared profile's montre value, or with the aucuneMontre text when that
 * value is blank. The search button opens a ChoisirMontre dialog, and its result is written both
 * to the field and to the profile. Suivant calls the listener's terminer to end the stepper.
 */
package com.brivazo.wear.fragments.StepperProfil;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.Dialog.ChoisirMontre;
import com.brivazo.wear.ui.StdFragment;

public class StepperProfilCreationProfilEtape3 extends StdFragment {
    private surRetourListener surRetourListener;
    private EditText txtMontreAssociee;

    public interface surRetourListener {
        void terminer();
    }

    public void setOnDialogResultListener(surRetourListener surRetourListener) {
        this.surRetourListener = surRetourListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.stepper_profil_montre,container,false);

        txtMontreAssociee= (EditText) rootView.findViewById(R.id.txtMontreAssociee);
        ImageButton cmdRechercher= (ImageButton) rootView.findViewById(R.id.cmdRechercherMAC);

        // Unlike the other pages, this one sets only the title and no toolbar buttons, and it
        // guards getActivity() against null for that title.
        Initialiser();

        ImageButton cmdSuivant=(ImageButton) rootView.findViewById(R.id.cmdSuivant);
        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // terminer needs the listener set through setOnDialogResultListener; a null listener
            // throws here.
            surRetourListener.terminer();
        }));

        cmdRechercher.setOnClickListener(OneTimeClickEventFilter.with(arg0 -> {
            ChoisirMontre choisirMontre=new ChoisirMontre();
            choisirMontre.setOnDialogResultListener(result -> {
                // The dialog result is compared with the localized aucuneMontre text. Any other
                // value is stored as the watch, while that text clears both the field and the
                // profile to an empty string, so the placeholder is never saved. The result must
                // be non-null, since equals is called on it.
                if(!result.equals(MobileApplicationContext.getInstance().getString(R.string.aucuneMontre))) {
                    txtMontreAssociee.setText(result);
                    MobileApplicationContext.getInstance().getProfilSvg().setMontre(result);
                }
                else
                {
                    txtMontreAssociee.setText("");
                    MobileApplicationContext.getInstance().getProfilSvg().setMontre("");
                }
            });
            choisirMontre.show(getChildFragmentManager(), "CHOIX_MONTRE");
        }));

        return rootView;
    }

    private void Initialiser() {
        if(getActivity()!=null)
            ((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.NouveauProfil));

        // Blank values count as no watch: a montre of three spaces trims to length 0, so the field
        // shows aucuneMontre. Only the field changes here; the profile keeps its stored value.
        if(MobileApplicationContext.getInstance()!=null && MobileApplicationContext.getInstance()!=null &&  MobileApplicationContext.getInstance().getProfilSvg() != null && MobileApplicationContext.getInstance().getProfilSvg().getMontre()!=null && MobileApplicationContext.getInstance().getProfilSvg().getMontre().trim().length()>0)
            txtMontreAssociee.setText(MobileApplicationContext.getInstance().getProfilSvg().getMontre());
        else
            txtMontreAssociee.setText(MobileApplicationContext.getInstance().getString(R.string.aucuneMontre));
    }

    @Override
    public void onReactivate() {
        Initialiser();
        super.onReactivate();
    }
}
