package com.brivazo.wear.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.ScreenSlidePagerAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Classe permettant d'afficher et de gérer une séquence
 */
public class DetailSequence extends StdFragment
{
    /***************************************************************************************
     CONTROLES DE L'INTERFACE

     Nom				Type                   Description
     imgInfoGene                ImageView               Image représentant l'onglet informations générales
     imgAlarme                  ImageView               Image représentant l'onglet alarme
     imgEtapes                  ImageView               Image représentant l'onglet étapes
     mPager                     ViewPager               Surveillance du défilement des onglets
     selectGene                 View                    Indique l'onglet sur lequel est positionné l'utilisateur
     selectAlarm                View                    Indique l'onglet sur lequel est positionné l'utilisateur
     selectStep                 View                    Indique l'onglet sur lequel est positionné l'utilisateur
     **************************************************************************************/

    // Controle représentant l'image
    private ImageView            imgInfoGene;    // Image représentant l'onglet informations générale
    private ImageView            imgAlarme;      // Image représentant l'onglet alarme
    private ImageView            imgEtapes;      // Image représentant l'onglet étape
    private AutoCompleteTextView acCategorie;    // Catégorie de l'évènement

    // Représente la surveillance du défilement des onglets
    private ViewPager mPager;

    // Adapter pour le mPager
    private FragmentPagerAdapter mPagerAdapter;

    boolean estSupprimer=false;

    private Switch swVisiblePourUtilisateur;
    private Switch swTransitionAuto;

    // Indique l'onglet courant
    private View selectGene;
    private View selectAlarm;
    private View selectStep;

    public void setEstSupprimer(boolean estSupprimer)
    {
        this.estSupprimer = estSupprimer;
    }

    // Propriété
    private Sequence sequence=null;    // Evènement en cours d'affichage


    private EditText txtTitreTypeEvt = null;
    private EditText txtMessageTypeEvt = null;

    /**
     * Every call returns the shared application context.
     */
    private MobileApplicationContext mCtxt(){
        return MobileApplicationContext.getInstance();
    }

    public Sequence getSequence(){
        return sequence;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Représente la vue graphique d'une séquence

        // Recup de la vue
        View view = inflater.inflate(R.layout.detail_sequence2, container, false);

        // The pager opens on page 0, and the mode here must match what case 0 sets.
        mCtxt().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
        ((MyActivity)getActivity()).setTitle(getString(R.string.activityDetailTypeAlertes));

        // Recherche de la séquence correspondant à l'identifiant passé en argument
        for(Sequence eventEnAttente : mCtxt().Sequences())
            if(eventEnAttente.get_Code() == this.getArguments().getInt("IDSeq")) {
                // IDSeq must match the code of a sequence in the context. The loop does not stop,
                // so the last match wins, and with no match the sequence stays null for everything
                // below.
                sequence = eventEnAttente;
            }

        //region RECUPERATION REFERENCE

        // Recuperation des controles menu
        selectGene            = view.findViewById(R.id.selectGene);
        selectAlarm           = view.findViewById(R.id.selectAlarm);
        selectStep            = view.findViewById(R.id.selectStep);
        imgInfoGene           = (ImageView) view.findViewById(R.id.imgInfoGene);
        imgAlarme             = (ImageView) view.findViewById(R.id.imgAlarme);
        imgEtapes             = (ImageView) view.findViewById(R.id.imgEtapes);
        acCategorie           = (AutoCompleteTextView)view.findViewById(R.id.acCategorie);
        swVisiblePourUtilisateur = (Switch) view.findViewById(R.id.swVisiblePourUtilisateur);
        swTransitionAuto= (Switch)view.findViewById(R.id.swTransitionAuto);

        LinearLayout llInfoGene = (LinearLayout) view.findViewById(R.id.llInfoGene);
        LinearLayout llAlarme = (LinearLayout) view.findViewById(R.id.llAlarme);
        LinearLayout llEtapes = (LinearLayout) view.findViewById(R.id.llEtapes);

        // Recuperation du titre et du message
        txtTitreTypeEvt   = (EditText)view.findViewById(R.id.txtTitreTypeEvt);
        txtMessageTypeEvt = (EditText)view.findViewById(R.id.txtMessageTypeEvt);

        mPager            = (ViewPager) view.findViewById(R.id.pager);

        // Recuperation du pager adapter
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), mCtxt(), this.sequence);

        // Initialisation des controles
        InitialiserControles();

        //endregion

        //region LISTENER

        //region GERE LE MENU

        llInfoGene.setOnClickListener(view1 -> {
            mPager.setCurrentItem(0, true);
        });

        llAlarme.setOnClickListener(view12 -> {
            // Alarms are page 2 and steps page 1, so the menu order differs from the page order.
            // These indexes must match the cases in onPageSelected.
            mPager.setCurrentItem(2, true);
        });

        llEtapes.setOnClickListener(view13 -> {
            // Steps is page 1 of the pager, not the third menu entry.
            mPager.setCurrentItem(1, true);
        });

        //endregion


        // Sauvegarde du titre automatiquement
        txtTitreTypeEvt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Récupération de la chaine de caractère saisi
                sequence.set_Titre(txtTitreTypeEvt.getText().toString());
                // Every edit stamps the sequence with the context's current version before saving
                // it.
                sequence.setVersion(mCtxt().getVersion());

                // Sauvegarde
                Sequence.Enregistrer(mCtxt().getBddParam(), mCtxt().profilParDefault(), sequence);
            }
        });

        // Recuperation de l'ensemble des categories existante
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, getCategories());

        // Suggestions appear from the first typed character.
        acCategorie.setThreshold(1);
        acCategorie.setAdapter(adapter);

        // Affichage de l'ensemble des catégories à la selection du controle
        acCategorie.setOnFocusChangeListener((view14, hasFocus) -> {
            if (hasFocus) {
                // Showing the list on focus lets the user pick a category before typing anything.
                acCategorie.showDropDown();
            }
        });

        // Sauvegarde de la catégorie automatiquement
        acCategorie.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Récupération de la chaine de caractère saisi
                sequence.setCategorie(acCategorie.getText().toString());
                sequence.setVersion(mCtxt().getVersion());

                // Sauvegarde
                Sequence.Enregistrer(mCtxt().getBddParam(), mCtxt().profilParDefault(), sequence);
            }
        });


        // Sauvegarde le message automatiquement
        txtMessageTypeEvt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Récupération de la chaine de caractère saisi
                sequence.set_Detail(txtMessageTypeEvt.getText().toString());
                sequence.setVersion(mCtxt().getVersion());

                // Sauvegarde
                Sequence.Enregistrer(mCtxt().getBddParam(), mCtxt().profilParDefault(), sequence);
            }
        });

        //endregion

        //region ANIMATION DU VIEWPAGER

        // Lance l'adapter
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
              // Each page sets its own context mode, shows only its own marker and puts its own
              // image in the selected drawable. The other two images get the alternate drawable.
              switch(position)
              {
                  case 0:
                  {
                      mCtxt().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);

                      selectGene.setVisibility(View.VISIBLE);
                      selectAlarm.setVisibility(View.INVISIBLE);
                      selectStep.setVisibility(View.INVISIBLE);

                      imgInfoGene.setImageResource(R.drawable.message128b);
                      imgAlarme.setImageResource(R.drawable.alarm128bt);
                      imgEtapes.setImageResource(R.drawable.steps32bt);
                      break;
                  }
                  case 1:
                  {
                      mCtxt().setMode(MobileApplicationContext.eMode.LISTE_ETAPE);

                      selectGene.setVisibility(View.INVISIBLE);
                      selectAlarm.setVisibility(View.INVISIBLE);
                      selectStep.setVisibility(View.VISIBLE);

                      imgInfoGene.setImageResource(R.drawable.message128bt);
                      imgAlarme.setImageResource(R.drawable.alarm128bt);
                      imgEtapes.setImageResource(R.drawable.steps32b);
                      break;
                  }
                  case 2:
                  {
                      mCtxt().setMode(MobileApplicationContext.eMode.LISTE_ALERTE);

                      selectGene.setVisibility(View.INVISIBLE);
                      selectAlarm.setVisibility(View.VISIBLE);
                      selectStep.setVisibility(View.INVISIBLE);

                      imgInfoGene.setImageResource(R.drawable.message128bt);
                      imgAlarme.setImageResource(R.drawable.alarm128b);
                      imgEtapes.setImageResource(R.drawable.steps32bt);
                      break;
                  }
              }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        swVisiblePourUtilisateur.setOnCheckedChangeListener((compoundButton, b) -> {
            // Each toggle is saved at once, with the version stamped as for the text fields.
            sequence.setVisiblePourUtilisateur(b);
            sequence.setVersion(mCtxt().getVersion());
            Sequence.Enregistrer(mCtxt().getBddParam(), mCtxt().profilParDefault(), sequence);
        });

        swTransitionAuto.setOnCheckedChangeListener((compoundButton, b) -> {
            sequence.setTransitionAuto(b);
            sequence.setVersion(mCtxt().getVersion());
            Sequence.Enregistrer(mCtxt().getBddParam(), mCtxt().profilParDefault(), sequence);
        });

        //endregion
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Every page gets onStop. Any exception is printed and swallowed so that super.onStop()
        // always runs.
        try {
            // On signale aux adapteur qu'il y a eu un déclenchement le l'événement onstop
            mPagerAdapter.getItem(0).onStop();
            mPagerAdapter.getItem(1).onStop();
            mPagerAdapter.getItem(2).onStop();
        }catch(Exception ex){
            ex.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Permet d'initialiser les contrôles à partir de l'objet séquence
     */
    private void InitialiserControles() {
        // Recuperation des données du controle d'edition du titre
        if (txtTitreTypeEvt != null) {
            // On the first call the text watchers are not attached yet, so filling the fields does
            // not save. From onReactivate, each setText fires afterTextChanged and saves the
            // sequence again.
            txtTitreTypeEvt.setText(sequence.get_Titre());
            txtTitreTypeEvt.invalidate();
        }

        // Recuperation des données du controle d'edition du message
        if (txtMessageTypeEvt != null) {
            txtMessageTypeEvt.setText(sequence.get_Detail());
            txtMessageTypeEvt.invalidate();
        }

        if(swVisiblePourUtilisateur != null) {
            // A switch listener only fires here if the checked state actually changes, and then it
            // saves.
            swVisiblePourUtilisateur.setChecked(sequence.isVisiblePourUtilisateur());
            swVisiblePourUtilisateur.invalidate();
        }

        if(swTransitionAuto != null){
            swTransitionAuto.setChecked(sequence.isTransitionAuto());
            swTransitionAuto.invalidate();
        }

        if(acCategorie != null)
        {
            acCategorie.setText(sequence.getCategorie());
            acCategorie.invalidate();
        }
    }

    @Override
    public void onReactivate() {

        // Restores the mode of the page currently shown, and the title of the sequence detail.
        int page = mPager.getCurrentItem();
        mCtxt().setMode(page == 1 ? MobileApplicationContext.eMode.LISTE_ETAPE
                : page == 2 ? MobileApplicationContext.eMode.LISTE_ALERTE
                : MobileApplicationContext.eMode.DETAIL_SEQUENCE);
        ((MyActivity)getActivity()).setTitle(getString(R.string.activityDetailTypeAlertes));

        // Initialisation des controles
        InitialiserControles();
    }

    public String[] getCategories()
    {
        HashMap<String, String> resultAlone = new HashMap<String, String>();
        List<String> result = new ArrayList<String>();

        // recuperation de la liste des catégories ( elimination doublon )
        for(Sequence eventEnAttente : MobileApplicationContext.getInstance().Sequences())
            if(eventEnAttente.getCategorie() != null && !resultAlone.containsKey(eventEnAttente.getCategorie())) {
                // Duplicates are removed by exact string only, so "Travail" and "travail" both
                // stay. Null categories are skipped.
                resultAlone.put(eventEnAttente.getCategorie(), eventEnAttente.getCategorie());
                result.add(eventEnAttente.getCategorie());
            }

        // Tri la liste resultante
        Collections.sort(result, (s1, s2) -> {
            // A new French collator is built for each comparison.
            Collator c = Collator.getInstance(Locale.FRENCH);

            // PRIMARY strength ignores case and accents, so "école" and "Ecole" compare equal.
            // Since the sort is stable, equal entries keep their order of first appearance.
            c.setStrength(Collator.PRIMARY);
            return c.compare(s1, s2);
        });

        // The copy is typed as String[] so ArrayAdapter<String> can use it directly. With no
        // categories the array is empty.
        String[] resultArray = Arrays.copyOf(result.toArray(),result.size(), String[].class);

        return resultArray;
    }

    @Override
    public boolean onCloseRequest()
    {
        // Closing is always allowed, since every field is already saved as it changes.
        return true;
    }

}
