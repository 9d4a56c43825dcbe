/*
 * First page of the profile stepper, where the user chooses between creating a new profile and
 * recovering one. The radio buttons are preset from MobileApplicationContext.getInstance().choix.
 * Suivant reports the checked option as an eChoixProfil through the listener set with
 * setOnDialogResultListener. Initialiser also configures the host MyActivity's toolbar; this page
 * has no onReactivate, so that runs only when the view is created.
 */
package com.brivazo.wear.fragments.StepperProfil;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.ui.StdFragment;

public class StepperProfilDemarrage extends StdFragment {
    surRetourListener surRetourListener;
    RadioButton rbNouveauProfil,rbRecuperationProfil;
    ImageButton cmdSuivant;

    public interface surRetourListener {
        void surChoix(eChoixProfil choixProfil);
    }
    /**
     * Options reported through surChoix: eNouveau for a new profile, eSynchroWeb for recovery from
     * the web.
     */
    public enum eChoixProfil{
        eNouveau,
        eSynchroWeb
    }

    public void setOnDialogResultListener(surRetourListener surRetourListener) {
        this.surRetourListener = surRetourListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.stepper_profil_start,container,false);

        cmdSuivant=(ImageButton)    rootView.findViewById(R.id.cmdSuivant);
        rbNouveauProfil=(RadioButton)   rootView.findViewById(R.id.rbNouveauProfil);
        rbRecuperationProfil=(RadioButton)   rootView.findViewById(R.id.rbRecuperationProfil);

        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            // If neither button is checked, the tap does nothing and the listener is not called.
            if(rbNouveauProfil.isChecked())
                surRetourListener.surChoix(eChoixProfil.eNouveau);
            else if(rbRecuperationProfil.isChecked())
                surRetourListener.surChoix(eChoixProfil.eSynchroWeb);
        }));

        Initialiser();

        return rootView;
    }

    private void Initialiser(){
        // The recovery button is hidden on every call, but the switch below can still check it.
        // With choix at eSynchroWeb the hidden button ends up checked, and Suivant reports
        // eSynchroWeb.
        rbRecuperationProfil.setVisibility(View.GONE);

        switch (MobileApplicationContext.getInstance().choix){
            case eNouveau:
                rbNouveauProfil.setChecked(true);
                rbRecuperationProfil.setChecked(false);
                break;
            case eSynchroWeb:
                rbNouveauProfil.setChecked(false);
                rbRecuperationProfil.setChecked(true);
                break;
        }

        ((MyActivity) getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.NouveauProfil));

        // For the first profile both back and cancel are hidden; otherwise both are shown. A
        // missing key defaults to false.
        if (getArguments().getBoolean("FirstProfil", false))
        {
            ((MyActivity)getActivity()).backButton.setVisibility(View.GONE);
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.GONE);
        }
        else
        {
            ((MyActivity)getActivity()).backButton.setVisibility(View.VISIBLE);
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);
        }

        ((MyActivity) getActivity()).toggleDrawerButton.setVisibility(View.GONE);
        ((MyActivity) getActivity()).cmdSupprimer.setVisibility(View.GONE);
    }
}
