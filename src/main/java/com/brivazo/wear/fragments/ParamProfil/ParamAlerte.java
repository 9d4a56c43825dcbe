/*
 * Lets the user edit three alert e-mail addresses of the default profile and lists that profile's
 * parameters of group "CALT". Each text field is filled from the profile and then watched. Every
 * change copies the new text into the profile, stamps the application version and saves the
 * profile to the parameter database. The parameter list uses the same RecyclerView and
 * AdaptaterGroupParams setup as ParamMontre.
 */
package com.brivazo.wear.fragments.ParamProfil;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.application.taf.wear.commun.Metier.GroupeParam;
import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdaptaterGroupParams;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;

import java.util.List;

public class ParamAlerte extends StdFragment {
    private MobileApplicationContext mCtxt () { return MobileApplicationContext.getInstance(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_alerte, container, false);
        // Puts the shared application context into PARAM_AVANCE mode each time this view is
        // created.
        mCtxt().setMode(MobileApplicationContext.eMode.PARAM_AVANCE);
        ((MyActivity) getActivity()).setTitle(getString(R.string.Profil));

        // Fetched once per view creation. This is the object that all three watchers edit and
        // save.
        final Profil profil = mCtxt().profilParDefault();

        final EditText txtCourriel1 = (EditText) view.findViewById(R.id.txtCourrielAlert1);
        // The fields are filled before their watchers are attached, so loading the stored values
        // does not trigger a save.
        txtCourriel1.setText(profil.getCourrielAlerte1());

        final EditText txtCourriel2 = (EditText) view.findViewById(R.id.txtCourrielAlert2);
        txtCourriel2.setText(profil.getCourrielAlerte2());

        final EditText txtCourriel3 = (EditText) view.findViewById(R.id.txtCourrielAlert3);
        txtCourriel3.setText(profil.getCourrielAlerte3());

        txtCourriel1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged stores the text and afterTextChanged saves it. Every keystroke,
                // deletion or paste therefore writes the whole profile to the database once.
                profil.setCourrielAlerte1(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (profil != null) {
                    // Field 1 stamps the version here, just before saving, while fields 2 and 3
                    // stamp it in onTextChanged. In all three, the version is set before
                    // Enregistrer runs.
                    profil.setVersion(mCtxt().getVersion());
                    profil.Enregistrer(mCtxt().getBddParam(), profil);
                }
            }
        });

        txtCourriel2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                profil.setCourrielAlerte2(s.toString());
                profil.setVersion(mCtxt().getVersion());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (profil != null)
                    profil.Enregistrer(mCtxt().getBddParam(), profil);
            }
        });
        txtCourriel3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                profil.setCourrielAlerte3(s.toString());
                profil.setVersion(mCtxt().getVersion());
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (profil != null)
                    profil.Enregistrer(mCtxt().getBddParam(), profil);
            }
        });

        // Passing only "CALT" limits the list to that group's parameters.
        List<GroupeParam> listGroupes =   profil.getMesParams().getByGroup(new String[] {"CALT"});

        // defining adapter
        RecyclerView rcvGroupsParams;
        rcvGroupsParams = (RecyclerView) view.findViewById(R.id.rcvGroupParams);
        rcvGroupsParams.setLayoutManager(new LinearLayoutManager(MobileApplicationContext.getInstance()));
        rcvGroupsParams.setItemAnimator(new DefaultItemAnimator());
        rcvGroupsParams.addItemDecoration( new DividerItemDecoration());
        AdaptaterGroupParams adapter3 = new AdaptaterGroupParams(R.layout.group_param, listGroupes);

        rcvGroupsParams.setAdapter(adapter3);

        return view;
    }
}
