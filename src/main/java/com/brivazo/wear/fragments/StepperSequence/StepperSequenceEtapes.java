/*
 * Shows the etapes of the sequence held by the CreationSequence instance and turns each user
 * action into a request to the wizard. The RecyclerView adapter is built on sequence.getEtapes().
 * Edit, add and Next taps become local broadcasts on action com.brivazo.stepper.sequence, each
 * tagged with this class name and an Action extra: modifierEtape with an IndexEtape, ajouterEtape,
 * or Suivant. A receiver elsewhere acts on these. Initialiser runs on creation, resume and
 * reactivation; it resets the MyActivity toolbar and re-announces a backButton action.
 */
package com.brivazo.wear.fragments.StepperSequence;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdaptaterListeEtape;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;

public class StepperSequenceEtapes extends StdFragment {
    final String TAG = "StepperSequenceEtapes";
    RecyclerView lvEtape;
    AdaptaterListeEtape adaptaterEtapes;
    ImageButton cmdAjouterEtape;
    ImageButton cmdSuivant;
    Handler mHandler = new Handler();

    private Fragment getWizardFragment() {
        return CreationSequence.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.stepper_sequence_etapes, container, false);

        Initialiser();

        // Precondition: a sequence must already be stored in CreationSequence, because its etapes
        // are read here with no null check.
        Sequence sequence = ((CreationSequence) getWizardFragment()).getSequence();

        cmdAjouterEtape = view.findViewById(R.id.cmdAjouterEtape);
        lvEtape = view.findViewById(R.id.lvEtape);
        // The adapter receives the sequence's etapes list, and the add limit below is checked
        // against the adapter's data field rather than the sequence.
        adaptaterEtapes = new AdaptaterListeEtape(R.layout.item_etape_simple, sequence.getEtapes());
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MobileApplicationContext.getInstance());
        lvEtape.setLayoutManager(mLayoutManager);
        lvEtape.setItemAnimator(new DefaultItemAnimator());
        lvEtape.addItemDecoration(new DividerItemDecoration());
        lvEtape.setAdapter(adaptaterEtapes);

        // An edit request identifies the tapped item by its position in the sequence's list,
        // looked up with indexOf at click time; for example, the third row sends IndexEtape 2.
        adaptaterEtapes.setOnClick((etape) -> {
            Intent intent = new Intent("com.brivazo.stepper.sequence");
            intent.putExtra("Fragment", StepperSequenceEtapes.class.getSimpleName());
            intent.putExtra("Action", "modifierEtape");
            intent.putExtra("IndexEtape", sequence.getEtapes().indexOf(etape));

            LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
        });

        // The add request is broadcast only while fewer than 5 etapes exist: with 4 it is sent,
        // and with 5 the long toast is shown instead.
        cmdAjouterEtape.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            //Control de la limite de 5 etapes pour la démo
            if (adaptaterEtapes.data.size() < 5) {
                Intent intent = new Intent("com.brivazo.stepper.sequence");
                intent.putExtra("Fragment", StepperSequenceEtapes.class.getSimpleName());
                intent.putExtra("Action", "ajouterEtape");

                LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
            } else {
                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.LimitationDemoEtapes), Toast.LENGTH_LONG).show();
            }
        }));

        //validation
        cmdSuivant = view.findViewById(R.id.cmdSuivant);
        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            Log.e(TAG,"Suivant Click");
            // Next does no check on the list here, so an empty sequence still broadcasts Suivant,
            // provided the fragment is attached.
            if(isAdded()) {
                Intent intent = new Intent("com.brivazo.stepper.sequence");
                intent.putExtra("Fragment", StepperSequenceEtapes.class.getSimpleName());
                intent.putExtra("Action", "Suivant");

                LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);

            }
        }));

        return view;
    }
    /**
     * Unlike the two other steps, this one does not touch backButton visibility and only
     * broadcasts the backButton action with its class name.
     */
    private void Initialiser() {
        ((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.CreerSequence));
        ((MyActivity)getActivity()).toggleDrawerButton.setVisibility(View.GONE);
        ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);
        ((MyActivity)getActivity()).cmdSupprimer.setVisibility(View.GONE);

        Intent intent = new Intent("com.brivazo.stepper.sequence");
        intent.putExtra("Fragment", StepperSequenceEtapes.class.getSimpleName());
        intent.putExtra("Action", "backButton");

        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
    }


    @Override
    public void onResume(){
        // Rerun because sibling steps rewrite the shared title and buttons while this one is
        // hidden.
        Initialiser();
        super.onResume();
    }

    @Override
    public void onReactivate() {
        Initialiser();
        super.onReactivate();
    }

}
