/*
 * First step of profile creation: edits the name and two switches of the profile returned by the
 * application context's getProfilSvg(), and writes each change into that profile as soon as it
 * happens. Initialiser fills the fields from the profile and sets up the activity's toolbar
 * buttons. It runs when the view is created and again from onReactivate. The Next button reports
 * to the listener the host set through setOnDialogResultListener.
 */
package com.brivazo.wear.fragments.StepperProfil;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.ui.StdFragment;

public class StepperProfilCreationProfilEtape0  extends StdFragment {

    private Switch swAlerte;
    private Switch swSon;
    private EditText txtNom;
    /**
     * Kept so Initialiser can detach the previous watcher before attaching a new one; otherwise
     * repeated calls would stack watchers on the same field.
     */
    private TextWatcher nomWatcher;




    /**
     * Host callback, invoked by the Next button.
     */
    StepperProfilCreationProfilEtape0.surRetourListener surRetourListener;
    public interface surRetourListener {
        void suivant();
        }

    public void setOnDialogResultListener(StepperProfilCreationProfilEtape0.surRetourListener listener){
        surRetourListener = listener;
        }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.stepper_profil_nouveau, container, false);


        ImageButton Suivant = (ImageButton) convertView.findViewById(R.id.cmdSuivant);
        Suivant.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            surRetourListener.suivant();
        }));


        txtNom =(EditText)convertView.findViewById(R.id.txtNom);
        swAlerte =(Switch)convertView.findViewById(R.id.swAlerte);
        swSon =(Switch)convertView.findViewById(R.id.swSon);
        // Switch changes go straight into the shared profile: swSon sets the sound flag and
        // swAlerte sets the planning flag.
        swSon.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MobileApplicationContext.getInstance().getProfilSvg().setSonActive(isChecked);

        });
        swAlerte.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MobileApplicationContext.getInstance().getProfilSvg().setPlanningActif(isChecked);

        });


        // Runs after the switch listeners are attached, so the setChecked calls in Initialiser
        // also pass through them and write back values equal to the profile's own.
        Initialiser();





        return convertView;



    }
    private void Initialiser()
    {
        ((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.NouveauProfil));

        // Si c'est le tout 1er profil en opposition aux autres
        if (getArguments().getBoolean("FirstProfil")== true)
        {
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.GONE);
        } else {
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);
        }
        ((MyActivity)getActivity()).backButton.setVisibility(View.VISIBLE);
        ((MyActivity)getActivity()).toggleDrawerButton.setVisibility(View.GONE);
        ((MyActivity)getActivity()).cmdSupprimer.setVisibility(View.GONE);



        // setText fires TextWatcher callbacks, so the old watcher is removed first. Otherwise
        // loading the stored name would trigger the old watcher again.
        this.txtNom.removeTextChangedListener(nomWatcher);
        this.txtNom.setText(MobileApplicationContext.getInstance().getProfilSvg().getNom());


        this.txtNom.addTextChangedListener(nomWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the whole current text on every edit, so the profile name follows the
                // field content keystroke by keystroke.
                MobileApplicationContext.getInstance().getProfilSvg().setNom(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        swAlerte.setChecked(MobileApplicationContext.getInstance().getProfilSvg().isPlanningActif());
        swSon.setChecked(MobileApplicationContext.getInstance().getProfilSvg().isSonActive());
    }

    /**
     * Called when this step becomes current again. It refreshes the title, the toolbar buttons and
     * the fields from the profile before the base handling runs.
     */
    public void onReactivate(){
        Initialiser();

        super.onReactivate();
    }



}
