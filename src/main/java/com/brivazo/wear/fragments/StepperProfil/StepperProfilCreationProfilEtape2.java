/*
 * Second page of new-profile creation, where up to three alert e-mail addresses are edited in
 * fields mirrored onto the shared profile from
 * MobileApplicationContext.getInstance().getProfilSvg(). Initialiser fills the fields from that
 * profile and configures the host MyActivity's toolbar, both at view creation and in onReactivate.
 * A TextWatcher on each field copies every edit into the profile. Suivant only calls the
 * listener's suivant, which must have been registered through setOnDialogResultListener before the
 * tap.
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

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.ui.StdFragment;

public class StepperProfilCreationProfilEtape2 extends StdFragment {
    surRetourListener surRetourListener;
    private EditText txtCourrielAlert1,txtCourrielAlert2,txtCourrielAlert3;

    public interface surRetourListener {
        void suivant();
    }

    public void setOnDialogResultListener(surRetourListener surRetourListener) {
        this.surRetourListener = surRetourListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.stepper_profil_sequence,container,false);

        txtCourrielAlert1= (EditText) rootView.findViewById(R.id.txtCourrielAlert1);
        txtCourrielAlert2= (EditText) rootView.findViewById(R.id.txtCourrielAlert2);
        txtCourrielAlert3= (EditText) rootView.findViewById(R.id.txtCourrielAlert3);

        // Called before the watchers are added, so filling the fields here does not write back. On
        // a later call from onReactivate the watchers exist, and each setText fires
        // afterTextChanged, which stores the same text again.
        Initialiser();

        ImageButton cmdSuivant=(ImageButton) rootView.findViewById(R.id.cmdSuivant);
        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            surRetourListener.suivant();
        }));

        txtCourrielAlert1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Stores the whole text after every change, with no format check and including
                // empty text. For example, typing abc and then deleting it leaves an empty string
                // in the profile.
                MobileApplicationContext.getInstance().getProfilSvg().setCourrielAlerte1(editable.toString());
            }
        });

        txtCourrielAlert2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same handling as the first field, writing to the second alert address.
                MobileApplicationContext.getInstance().getProfilSvg().setCourrielAlerte2(editable.toString());
            }
        });

        txtCourrielAlert3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same handling again, writing to the third alert address.
                MobileApplicationContext.getInstance().getProfilSvg().setCourrielAlerte3(editable.toString());
            }
        });

        return rootView;
    }

    private void Initialiser() {
        ((MyActivity) getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.NouveauProfil));

        // A missing FirstProfil key reads as false and shows cancel. A null arguments bundle
        // throws before the toolbar is set.
        if (getArguments().getBoolean("FirstProfil"))
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.GONE);
        else
            ((MyActivity)getActivity()).cmdAnnuler.setVisibility(View.VISIBLE);

        ((MyActivity)getActivity()).backButton.setVisibility(View.VISIBLE);
        ((MyActivity) getActivity()).toggleDrawerButton.setVisibility(View.GONE);
        ((MyActivity) getActivity()).cmdSupprimer.setVisibility(View.GONE);
        // If a getter returns null the field is shown empty. On a reactivated page the watcher
        // then stores an empty string in place of the null.
        txtCourrielAlert1.setText(MobileApplicationContext.getInstance().getProfilSvg().getCourrielAlerte1());
        txtCourrielAlert2.setText(MobileApplicationContext.getInstance().getProfilSvg().getCourrielAlerte2());
        txtCourrielAlert3.setText(MobileApplicationContext.getInstance().getProfilSvg().getCourrielAlerte3());
    }

    @Override
    public void onReactivate() {
        // Refreshes the fields and toolbar before the base class handles reactivation.
        Initialiser();
        super.onReactivate();
    }
}
