/*
 * Lets the user pick an existing sequence from a grid and hands it to the creation wizard. The
 * grid adapter is fed the application's sequence list and holds the selection. On Next, the
 * fragment counts the planner's alerts that already use the chosen sequence's code. It then either
 * refuses with a toast and a mode change, or stores the sequence in the CreationSequence instance
 * and calls the registered surRetourListener.
 */
package com.brivazo.wear.fragments.StepperSequence;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdaptaterListeSequenceChoix;
import com.brivazo.wear.ui.StdFragment;

public class StepperSequenceChoisirSequence extends StdFragment {

    final String TAG = "SequenceChoisirSequence";
    ImageButton cmdSuivant;
    GridView gridview;
    /**
     * Callback supplied by the host to advance the wizard once a sequence is accepted.
     */
    public interface surRetourListener {
        void suivant();
    }
    private Fragment getWizardFragment() {
        return CreationSequence.getInstance();
    }

    surRetourListener surRetourListener;
    /**
     * Must be called before Next is pressed, because the accept branch calls suivant on this field
     * without a null check.
     */
    public void setOnDialogResultListener(surRetourListener listener)
    {
        surRetourListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.stepper_sequence_creer_alerte, container, false);

        Initialiser();

        gridview = (GridView) view.findViewById(R.id.gridView);
        gridview.setAdapter(new AdaptaterListeSequenceChoix(this.getApplication(), R.layout.item_sequence_choix, MobileApplicationContext.getInstance().Sequences()));

        //validation
        cmdSuivant = view.findViewById(R.id.cmdSuivant);
        // The handler runs through OneTimeClickEventFilter, and the isAdded check ignores clicks
        // that arrive after the fragment has been detached.
        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            Log.e(TAG,"Suivant Click");
            if(! isAdded())
                return;

            // The selection lives in the adapter, and null means no grid item has been picked yet.
            Sequence seq = ((AdaptaterListeSequenceChoix)gridview.getAdapter()).getSequenceSelectionnee();
            if(seq != null) {

                //Control de la limite de 2 alertes pour la démo
                int iTotalAlarme = 0;
                // Counts alerts across the whole planner whose sequence has the same code; for
                // example, two existing alerts on one code give iTotalAlarme 2, which blocks a
                // third.
                for(Alerte aAlerte : MobileApplicationContext.getInstance().getPlanificateur().getAlertes() ) {
                    if(aAlerte.getSequence().get_Code() == seq.get_Code())
                        iTotalAlarme += 1;
                }
                if(iTotalAlarme >= 2) {
                    Toast.makeText(getActivity(), MobileApplicationContext.getInstance().getString(R.string.DemoAjoutAlerte), Toast.LENGTH_SHORT).show();
                    // On refusal the sequence is not stored and the listener is not called; only
                    // the application mode changes.
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE_MODIF_ALARME);
                }
                else {
                    ((CreationSequence) getWizardFragment()).setSequence(seq);
                    surRetourListener.suivant();
                }
            }
            else
            {
                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.SequenceNonSelect), Toast.LENGTH_SHORT).show();
            }
        }));
        return view;
    }
    /**
     * The host must be MyActivity, since its title and buttons are cast and changed directly.
     */
    private void Initialiser() {

        ((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.CreerAlerte));
        ((MyActivity)getActivity()).toggleDrawerButton.setVisibility(View.GONE);
        ((MyActivity)getActivity()).backButton.setVisibility(View.VISIBLE);
        ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);
        ((MyActivity)getActivity()).cmdSupprimer.setVisibility(View.GONE);

    }

    @Override
    public void onResume(){
        // Rerun on resume and reactivation because the other steps rewrite the same shared title
        // and buttons.
        Initialiser();
        super.onResume();
    }

    @Override
    public boolean onCloseRequest() {
        return super.onCloseRequest();
    }

    @Override
    public void onReactivate() {
        Initialiser();
        super.onReactivate();
    }
}
