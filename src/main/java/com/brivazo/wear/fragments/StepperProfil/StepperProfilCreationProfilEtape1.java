/*
 * Shows the first page of the new-profile stepper, with five switches bound to the alert options
 * of the shared profile returned by MobileApplicationContext.getInstance().getProfilSvg().
 * Initialiser copies the profile's current values into the switches and sets up the host
 * MyActivity's toolbar buttons. It runs at view creation and again in onReactivate. Each switch
 * change is written straight back to that profile, so this page has no separate save step, and
 * Suivant only hands control to the registered listener.
 */
package com.brivazo.wear.fragments.StepperProfil;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Switch;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.ui.StdFragment;

public class StepperProfilCreationProfilEtape1 extends StdFragment {
    /**
     * Callback for the Suivant button; it stays null until setOnDialogResultListener is called,
     * and a tap before that throws NullPointerException.
     */
    surRetourListener surRetourListener;

    private Switch swRappel,swRespecterDelais,swPermettreAnnulationSeq,swValiderSeqSansEffectuerEtapes,swVibrerSurFinEtape;

    public interface surRetourListener {
        void suivant();
    }

    public void setOnDialogResultListener(surRetourListener surRetourListener) {
        this.surRetourListener = surRetourListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.stepper_profil_alerte,container,false);

        swRappel= (Switch) rootView.findViewById(R.id.swRappel);
        swRespecterDelais= (Switch) rootView.findViewById(R.id.swRespecterDelais);
        swPermettreAnnulationSeq= (Switch) rootView.findViewById(R.id.swPermettreAnnulationSeq);
        swValiderSeqSansEffectuerEtapes= (Switch) rootView.findViewById(R.id.swValiderSeqSansEffectuerEtapes);
        swVibrerSurFinEtape= (Switch) rootView.findViewById(R.id.swVibrerSurFinEtape);

        // Runs before the change listeners are attached, so loading the stored values does not
        // fire them. On later calls from onReactivate the listeners exist, but they can only write
        // back the value just read.
        Initialiser();

        // Every toggle goes to the shared profile at once, so the profile already holds the switch
        // state when Suivant is tapped.
        swRappel.setOnCheckedChangeListener((compoundButton, b) -> MobileApplicationContext.getInstance().getProfilSvg().setRappelAutomatique(b));
        swRespecterDelais.setOnCheckedChangeListener((compoundButton, b) -> MobileApplicationContext.getInstance().getProfilSvg().setRespecterDelaiEtape(b));
        swPermettreAnnulationSeq.setOnCheckedChangeListener((compoundButton, b) -> MobileApplicationContext.getInstance().getProfilSvg().setPermettreAnnulationSequence(b));
        swValiderSeqSansEffectuerEtapes.setOnCheckedChangeListener((compoundButton, b) -> MobileApplicationContext.getInstance().getProfilSvg().setValiderSequenceSansEffectueEtapes(b));
        swVibrerSurFinEtape.setOnCheckedChangeListener((compoundButton, b) -> MobileApplicationContext.getInstance().getProfilSvg().setVibrationSurFinDelai(b));

        ImageButton cmdSuivant=(ImageButton) rootView.findViewById(R.id.cmdSuivant);
        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            surRetourListener.suivant();
        }));

        return rootView;
    }

    private void Initialiser() {
        ((MyActivity) getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.NouveauProfil));

        // getArguments() must return a bundle or this throws. A missing FirstProfil key reads as
        // false, which shows the cancel button; for the first profile it is hidden.
        if (getArguments().getBoolean("FirstProfil"))
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.GONE);
        else
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);

        ((MyActivity)getActivity()).backButton.setVisibility(View.VISIBLE);
        ((MyActivity) getActivity()).toggleDrawerButton.setVisibility(View.GONE);
        ((MyActivity) getActivity()).cmdSupprimer.setVisibility(View.GONE);

        swRespecterDelais.setChecked(MobileApplicationContext.getInstance().getProfilSvg().isRespecterDelaiEtape());
        swPermettreAnnulationSeq.setChecked(MobileApplicationContext.getInstance().getProfilSvg().isPermettreAnnulationSequence());
        swRappel.setChecked(MobileApplicationContext.getInstance().getProfilSvg().isRappelAutomatique());
        swPermettreAnnulationSeq.setChecked(MobileApplicationContext.getInstance().getProfilSvg().isPermettreAnnulationSequence());
        swValiderSeqSansEffectuerEtapes.setChecked(MobileApplicationContext.getInstance().getProfilSvg().isValiderSequenceSansEffectueEtapes());
        swVibrerSurFinEtape.setChecked(MobileApplicationContext.getInstance().getProfilSvg().isVibrationSurFinDelai());
    }

    @Override
    public void onReactivate() {
        // Reloads the switches and resets the shared toolbar buttons before the base class handles
        // reactivation, because the other stepper pages also change those buttons.
        Initialiser();
        super.onReactivate();
    }
}
