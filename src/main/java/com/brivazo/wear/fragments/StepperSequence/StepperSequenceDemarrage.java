/*
 * Offers two radio choices for the alert stepper: create a new sequence or reuse one. Nothing is
 * kept in the fragment. On Next, it sends a local broadcast with action
 * com.brivazo.stepper.sequence carrying its class name and the chosen option, and leaves
 * navigation to whatever receiver listens for that action. Initialiser sets up the MyActivity
 * toolbar and also broadcasts a backButton action using the same extras.
 */
package com.brivazo.wear.fragments.StepperSequence;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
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

public class StepperSequenceDemarrage extends StdFragment {
    final String TAG = "StepperSequenceDemarr";
    /**
     * Sent as its ordinal, so eCreation travels as 0 and eReutilise as 1; reordering these
     * constants would change what a receiver reading the integer sees.
     */
    public enum eChoixSequence
    {
        eCreation,
        eReutilise
    }
    ImageButton cmdSuivant;
    RadioButton rbNouvelleSequence;
    RadioButton rbAlerte;
    private Fragment getWizardFragment() {
        return CreationSequence.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.stepper_sequence_start, container, false);

        cmdSuivant = view.findViewById(R.id.cmdSuivant);
        rbNouvelleSequence = view.findViewById(R.id.rbNouvelleSequence);
        rbAlerte = view.findViewById(R.id.rbAlerte);
        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            Log.e(TAG,"Suivant Click");
            // isVisible is required as well as isAdded, so a tap on a page that is not currently
            // shown sends nothing.
            if(isAdded() && isVisible()) {

               Intent intent = new Intent("com.brivazo.stepper.sequence");

               // rbAlerte is tested first; if neither button is checked, the broadcast is still
               // sent, but with no Fragment or surChoix extra.
               if(rbAlerte.isChecked()) {
                   intent.putExtra("Fragment", StepperSequenceDemarrage.class.getSimpleName());
                   intent.putExtra("surChoix", eChoixSequence.eReutilise.ordinal());
               }
               else if(rbNouvelleSequence.isChecked()) {
                   intent.putExtra("Fragment", StepperSequenceDemarrage.class.getSimpleName());
                   intent.putExtra("surChoix", eChoixSequence.eCreation.ordinal());
               }

               LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
            }
        }));

        return view;
    }
    private void Initialiser() {

        ((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.NouvelAlerte));
        ((MyActivity)getActivity()).backButton.setVisibility(View.VISIBLE);
        ((MyActivity)getActivity()).toggleDrawerButton.setVisibility(View.GONE);
        ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);
        ((MyActivity)getActivity()).cmdSupprimer.setVisibility(View.GONE);

        // Every toolbar setup also announces a backButton action tagged with this class name to
        // the stepper's receiver.
        Intent intent = new Intent("com.brivazo.stepper.sequence");
        intent.putExtra("Fragment", StepperSequenceDemarrage.class.getSimpleName());
        intent.putExtra("Action", "backButton");

        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
    }

    @Override
    public void onResume(){
        // Only a page with the user-visible hint set sets up the toolbar on resume, so a resumed
        // hidden step does not overwrite the title of the one on screen.
        if(getUserVisibleHint())
            Initialiser();
        super.onResume();
    }

    @Override
    public void onReactivate() {
        Initialiser();
        super.onReactivate();
    }
}
