/*
 * Shows the stored sequences in a RecyclerView, filtered by the search box and sorted by title,
 * and lets the user open one or create one. onCreateView wires the back button, the search field
 * and the add button, then calls InitialiserListe, which builds a new adapter from TrierEtFiltrer.
 * Every keystroke and every return to this screen through onReactivate repeats that rebuild. The
 * application context's mode is shared state: the add button only acts while the mode is
 * LISTE_SEQUENCE, and onReactivate puts it back there. Both the add path and a row click open
 * DetailSequence, passing the sequence code under the key "IDSeq".
 */
package com.brivazo.wear.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdaptaterListeSequences;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public class ListeSequences extends StdFragment {
    /**
     * Replaced by each InitialiserListe call, so SupprimerSequence and the add button act on
     * whichever adapter is shown at that moment.
     */
    AdaptaterListeSequences listAdapterEvt;
    RecyclerView lvTypeEvt;
    EditText txtRecherche;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vue = inflater.inflate(R.layout.liste_sequence,container,false);

        // The add button's listener checks for this mode, so it must be set before that button can
        // create anything.
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE);

        ((MyActivity)getActivity()).setTitle(getString(R.string.activityListeTypeAlertes));

        lvTypeEvt = vue.findViewById(R.id.lvEvt);

        // Action du bouton retour
        ((MyActivity)getActivity()).backButton.setOnClickListener(v -> {
            // getActivity() returns null once the fragment is detached, so a late click is ignored
            // rather than dereferenced.
            if(getActivity() != null)
                getActivity().onBackPressed();
        });

        // Zone texte de recherche
        txtRecherche = vue.findViewById(R.id.txtRecherche);
        txtRecherche.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the whole adapter on each change, so the list follows the text at once:
                // typing "ou" filters twice, first on "o" and then on "ou".
                InitialiserListe();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Sur clic sur bouton d'ajout de séquence
        ImageButton cmdQuitter = vue.findViewById(R.id.cmdQuitter);
        cmdQuitter.setOnClickListener(v -> {
            // The mode moves to LISTE_SEQUENCE_AJOUTER straight away, so further clicks do nothing
            // until the mode returns to LISTE_SEQUENCE, as onReactivate does when this screen
            // shows again.
            if(MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.LISTE_SEQUENCE) {
                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE_AJOUTER);

                // With two or more sequences already held, nothing is created, and the mode is
                // restored so the button can be used again.
                if(MobileApplicationContext.getInstance().getSequences().size() >= 2) {
                    Toast.makeText(getActivity(), MobileApplicationContext.getInstance().getString(R.string.DemoAjoutSequence), Toast.LENGTH_SHORT).show();
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE);
                    return;
                }

                Profil profilParDefaut = MobileApplicationContext.getInstance().profilParDefault();

                // Générer un code
                String uuid = UUID.randomUUID().toString();

                // Création d'un nouvelle séquence
                Sequence sequence = new Sequence(-1, "", "", "", MobileApplicationContext.getInstance().getPathDefaultImage().getName(), "", Singleton.getMD5EncryptedString(MobileApplicationContext.getInstance().getPathDefaultImage().getAbsolutePath()), null, MobileApplicationContext.getInstance().getVersion(), uuid, null, 1, "", 0);// ID = -1 et pas de code =====> création
                Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), profilParDefaut, sequence); // ID défini par la base de données à l'insertion

                // Enregistrer aussi en mémoire
                MobileApplicationContext.getInstance().getSequences().put(Integer.toString(sequence.get_Code()), sequence);

                // Ajoute la nouvelle séquence à la liste
                listAdapterEvt.data.add(sequence);

                // Rafraîchir la liste
                TrierEtFiltrer(txtRecherche.getText().toString());

                // Naviguer vers la fenêtre de détail d'une séquence
                Fragment f = getActivity().getFragmentManager().findFragmentByTag("SEQUENCE");

                // A fragment already registered under the tag SEQUENCE is reused and given the new
                // arguments.
                if (f == null) // Si le fragment n'existe pas, on l'instancie
                    f = new DetailSequence();

                Bundle bundle = new Bundle();
                bundle.putInt("IDSeq", sequence.get_Code());

                // Envoyer paramètres
                f.setArguments(bundle);

                // Ouvrir la fenêtre et passer en paramètre l'indice de la séquence
                pushFragment(f);

            }
        });

        // Vertical list with dividers; the adapter itself is attached later by InitialiserListe.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(MobileApplicationContext.getInstance());
        lvTypeEvt.setLayoutManager(layoutManager);
        lvTypeEvt.setItemAnimator(new DefaultItemAnimator());
        lvTypeEvt.addItemDecoration(new DividerItemDecoration());

        InitialiserListe();

        return vue;
    }

    // Initialise la liste
    private void InitialiserListe(){
        // Each call builds a new adapter over a fresh filtered and sorted copy, so nothing from
        // the previous adapter's list carries over.
        listAdapterEvt = new AdaptaterListeSequences(R.layout.item_sequence, TrierEtFiltrer(txtRecherche.getText().toString()));
        lvTypeEvt.setAdapter(listAdapterEvt);

        // A row click hides the activity's delete button and always opens a new DetailSequence,
        // unlike the add path, which may reuse the tagged fragment.
        listAdapterEvt.setOnClick(sequence -> {
            ((MyActivity) getActivity()).cmdSupprimer.setVisibility(View.GONE);

            Bundle bundle = new Bundle();
            bundle.putInt("IDSeq", sequence.get_Code());

            Fragment fragment = new DetailSequence();

            // Envoyer paramètres
            fragment.setArguments(bundle);

            pushFragment(fragment);
        });
    }

    // Supprimer une séquence
    public void SupprimerSequence(Sequence sequence) {
        // Removes the sequence from the shown adapter's list only; the next InitialiserListe
        // rebuilds the list from the context's sequences.
        listAdapterEvt.data.remove(sequence);
    }

    // Rafraichir la liste (événement appelé lorsque l'on revient sur cette fenêtre car un fragment s'est fermé)
    @Override
    public void onReactivate() {
        // Restores the mode that the add button checks, then rebuilds the list so changes to the
        // stored sequences show.
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE);
        ((MyActivity)getActivity()).setTitle(getString(R.string.activityListeTypeAlertes));

        InitialiserListe();
        listAdapterEvt.notifyDataSetChanged();
    }

    // Tri alphabétique et filter sur le texte de la Sequence
    private ArrayList<Sequence> TrierEtFiltrer(String strRecherche){

        // With a non-empty search, only sequences whose title contains it, ignoring case, are
        // kept, and null titles are dropped; with a null or empty search every sequence is kept.
        // For example "ouv" keeps "Ouvrir" and "COUVRIR".
        ArrayList<Sequence> Sequences = new ArrayList<>();

        for (Sequence evt : MobileApplicationContext.getInstance().Sequences())
        {
            if(strRecherche != null && strRecherche.length() > 0)
            {
                if(evt.get_Titre() != null) {
                    if (evt.get_Titre().toLowerCase().contains(strRecherche.toLowerCase()))
                        Sequences.add(evt);
                }
            } else Sequences.add(evt);
        }

        // sort :
        Collections.sort(Sequences, (obj1, obj2) -> {
            // PRIMARY strength compares base letters only, so accents and case are ignored: "Été"
            // and "ete" compare equal. Null titles compare as "", which places them first.
            Collator fr_Collator = Collator.getInstance(Locale.FRENCH);
            fr_Collator.setStrength(Collator.PRIMARY);
            return fr_Collator.compare(obj1.get_Titre() != null ? obj1.get_Titre() : "", obj2.get_Titre() != null ? obj2.get_Titre() : "");
        });

        return Sequences;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
