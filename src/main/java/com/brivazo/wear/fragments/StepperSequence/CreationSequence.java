/*
 * Runs a multi-step wizard that builds a sequence with its steps and an alert, showing one step
 * fragment at a time in the child container R.id.fLayout. The sequence and alert drafts live on
 * the application context, so they outlast this fragment and are shared with anything else that
 * reads those fields. Step fragments report back through local broadcasts that
 * StepperSequenceReceiver routes to Demarrage or an Avancer* method. Each Avancer* method records
 * the current step under "GOTO" in the arguments, then swaps the child through Charger. Validation
 * from the alert editor ends in enregistrer, which writes to the database, reloads the context and
 * closes the wizard.
 */
package com.brivazo.wear.fragments.StepperSequence;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.JsonAlerteCodec;
import com.brivazo.common.codec.JsonSequenceCodec;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.StepperEditeurAlarme1;
import com.brivazo.wear.ui.StdFragment;

import java.util.Calendar;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Responsable de gérer la création des différentes étapes de création d'une séquence
 */
public class CreationSequence extends StdFragment {
    /**
     * Log tag used by the broadcast receiver's debug messages.
     */
    final String TAG = "CreationSequence";
    /**
     * Le receiver qui recoit les messages du parent
     */
    private StepperSequenceReceiver stepperSequenceReceiver = new StepperSequenceReceiver();
    private final int SEQUENCE_CREEE_OK = 999;
    /**
     * Set in onCreateView each time a view is created, so getInstance returns the most recently
     * created host, or null before any view has been created.
     */
    private static CreationSequence instance;
    /**
     * Kept in a field so that onStop can unregister the same object that onCreateView registered.
     */
    private MobileApplicationContext.DemandeSablierListener demandeSablierListener;
    /**
     * Current player, or null when nothing plays. JouerSon replaces it, and ArreterSon releases
     * it. Demarrage and every Avancer* step call ArreterSon first, so leaving a step stops its
     * sound.
     */
    public MediaPlayer mp;
    /**
     * Choix utilisateur
     */
    public StepperSequenceDemarrage.eChoixSequence choix = StepperSequenceDemarrage.eChoixSequence.eCreation;
    private Handler mHandler = new Handler();
    /**
     * Re-entrancy guard for onReceive. It is set on entry and cleared on exit, including the early
     * return in the creation-limit branch. A broadcast that arrives while another is being handled
     * is dropped, not queued.
     */
    private boolean isWorking = false;
    private TextView title_text;

    public static CreationSequence getInstance() {
        return instance;
    }

    /**
     * Getter et Setter du Sequence temporaire
     */
    public void setSequence(Sequence sequenceSVG) {
        // Writes the draft into the application-wide singleton rather than into this fragment, so
        // it survives the fragment being recreated for as long as the process lives.
        MobileApplicationContext.getInstance().sequenceSVG = sequenceSVG;
    }

    /**
     * Returns null until CreerInstanceSequence, RestaureInstance or another writer of the same
     * field has run.
     */
    public Sequence getSequence() {
        return MobileApplicationContext.getInstance().sequenceSVG;
    }

    /**
     * Getter et Setter du Alerte temporaire
     */
    public void setAlerte(Alerte alerteSVG) {
        // Same storage scheme as the sequence draft, using the alert field of the application
        // context.
        MobileApplicationContext.getInstance().alerteSVG = alerteSVG;
    }

    public Alerte getAlerte() {
        // Returns null until CreerInstanceAlerte, RestaureInstance or another writer has set the
        // alert draft.
        return MobileApplicationContext.getInstance().alerteSVG;
    }


    /**
     * Inflates the container layout, then wires two things to the activity: its cancel button and
     * its wait cursor. Both casts to MyActivity require the fragment to be attached to that
     * activity.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before anything else so that code reached through getInstance during view setup
        // already sees this host.
        CreationSequence.instance = this;
        View v = inflater.inflate(R.layout.activity_creation_profil, container, false);

        super.onCreate(savedInstanceState);

        title_text = (TextView) v.findViewById(R.id.title_text);

        ((MyActivity) getActivity()).cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            // Cancelling removes the step currently in fLayout, pops the wizard and returns the
            // activity to home edit mode. The drafts held by the application context are left as
            // they are.
            if (getChildFragmentManager() != null) {
                StdFragment stdFragment = (StdFragment) getChildFragmentManager().findFragmentById(R.id.fLayout);
                getChildFragmentManager().beginTransaction().remove(stdFragment).commit();

                popFragment();

                ((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
                ((MyActivity) getActivity()).rlRaccourcisUsers.setVisibility(View.GONE);
                // The mode passes through INIT before ACCUEIL_MODIF, so the switch to
                // ACCUEIL_MODIF is always made from INIT, whatever mode the wizard was in.
                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.INIT);
                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                // The title is the app name followed by the default profile's name in brackets; a
                // profile named Home gives "AppName [Home]".
                Profil profil = MobileApplicationContext.getInstance().profilParDefault();
                ((MyActivity) getActivity())
                        .setTitle(MobileApplicationContext.getInstance().getString(R.string.app_name) + " ["
                                + profil.getNom() + "]");
            }
        }));

        // Forwards the application context's wait-cursor requests to the activity. The activity is
        // looked up at each call, so a request made while the fragment is detached has no activity
        // to reach.
        demandeSablierListener = new MobileApplicationContext.DemandeSablierListener() {
            @Override
            public void HideWaitCursor() {
                ((MyActivity) getActivity()).hideWaitCursor();
            }

            @Override
            public void ShowWaitCursor(String title, String inProgressMessage) {
                ((MyActivity) getActivity()).showWaitCursor(title, inProgressMessage);
            }
        };
        // Registered on every view creation and removed in onStop.
        MobileApplicationContext.getInstance().registerWaitCursorChanged(demandeSablierListener);
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // GOTO and etape are copied from the arguments, which each step method updates before
        // loading its fragment. The saved state therefore names the step on screen.
        outState.putString("GOTO", getArguments().getString("GOTO"));
        outState.putInt("etape", getArguments().getInt("etape"));

        // Both drafts are serialized as JSON strings, so getSequence and getAlerte must be
        // non-null when state is saved.
        outState.putString("sequence", getSequence().toJson(null).toString());
        outState.putString("alerte", getAlerte().toJson().toString());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A non-null bundle means recreation. The drafts are decoded first, then the saved step is
        // reopened without animation.
        if (savedInstanceState != null) {
            RestaureInstance(savedInstanceState);

            switch (savedInstanceState.getString("GOTO")) {
                case "DETAIL":
                    AllerSurDetailSequence(false);
                    break;
                case "LISTE_SEQ":
                    AvancerStepperChoixSequence(false);
                    break;
                case "LISTE_ETAPE":
                    AvancerStepperEtapes(false);
                    break;
                case "ETAPE":
                    // A restored step editor always gets ajout false, so it is treated as an
                    // existing step even if it was opened by "ajouterEtape".
                    AvancerStepperEtape(false, savedInstanceState.getInt("etape"), false);
                    break;
                case "ALERTE":
                    AvancerStepperAlerte(false);
                    break;
                case "ALERTE_AVEC_SEQ_CHOISIE":
                    AvancerStepperAlerteChoixSeq(false);
                    break;
            }
        } else {
            // Only START, or no arguments at all, creates fresh drafts. Any other GOTO reuses
            // whatever sequence and alert are already held by the application context.
            if (getArguments() != null) {
                // First display: the GOTO argument passed by the caller chooses the entry step.
                switch (getArguments().getString("GOTO")) {
                    case "START":
                        CreerInstanceSequence();
                        CreerInstanceAlerte();
                        Demarrage(false);
                        break;
                    case "DETAIL":
                        AllerSurDetailSequence(false);
                        break;
                    case "LISTE_SEQ":
                        AvancerStepperChoixSequence(false);
                        break;
                    case "LISTE_ETAPE":
                        AvancerStepperEtapes(false);
                        break;
                    case "ETAPE":
                        // Unlike the restore path, a direct entry into ETAPE or
                        // ALERTE_AVEC_SEQ_CHOISIE animates the transition.
                        AvancerStepperEtape(true, getArguments().getInt("etape"), false);
                        break;
                    case "ALERTE":
                        AvancerStepperAlerte(false);
                        break;
                    case "ALERTE_AVEC_SEQ_CHOISIE":
                        AvancerStepperAlerteChoixSeq(true);
                        break;
                }
            } else {
                // An empty bundle gives the step methods somewhere to write GOTO and etape, which
                // onSaveInstanceState reads back.
                setArguments(new Bundle());
                CreerInstanceSequence();
                CreerInstanceAlerte();
                Demarrage(true);
            }

        }
    }

    /**
     * Restaure l'ensemble de la création de la séquence
     *
     * @param savedInstanceState
     */
    private void RestaureInstance(Bundle savedInstanceState) {
        // Récupération de la sequence if any
        if (savedInstanceState.getString("sequence", "") != "") {
            // If the saved JSON cannot be parsed or decoded, a fresh draft replaces it, so the
            // wizard still holds a sequence.
            JsonSequenceCodec jsonSequenceCodec = new JsonSequenceCodec();
            try {
                setSequence(jsonSequenceCodec.decode(new JSONObject(savedInstanceState.getString("sequence", ""))));
            } catch (Exception e) {
                e.printStackTrace();
                CreerInstanceSequence();
            }
        } else {
            CreerInstanceSequence();
        }
        // Récupération de la alerte if any
        if (savedInstanceState.getString("alerte", "") != "") {
            // Same fallback for the alert: a decode failure yields a new empty alert instead of
            // leaving the field unset.
            JsonAlerteCodec jsonAlerteCodec = new JsonAlerteCodec();
            try {
                setAlerte(jsonAlerteCodec.decode(new JSONObject(savedInstanceState.getString("alerte", ""))));
            } catch (Exception e) {
                e.printStackTrace();
                CreerInstanceAlerte();
            }
        } else {
            CreerInstanceAlerte();
        }
    }

    /**
     * Builds a new alert stamped with the current time twice, the application version, a random
     * UUID and the scheduler name "WeekScheduler". The remaining flags and zeros are positional
     * arguments whose meaning is set by Alerte's constructor.
     */
    private void CreerInstanceAlerte() {
        setAlerte(new Alerte(null, Calendar.getInstance(), true, true,
                true, true, true, true, true,
                null, true, true, 0, MobileApplicationContext.getInstance().getVersion(), UUID.randomUUID().toString(),
                "WeekScheduler", Calendar.getInstance(), 0, true, 0));
    }

    /**
     * Builds a new sequence with code -1, which enregistrer reads as "not stored yet", so saving
     * inserts the sequence and its steps. It takes the localized default name, the default image
     * file name and the MD5 of that image's absolute path, the app version and a random UUID.
     */
    private void CreerInstanceSequence() {
        setSequence(new Sequence(-1,
                MobileApplicationContext
                        .getInstance()
                        .getString(R.string.NouvelleSequence),
                "",
                "",
                MobileApplicationContext
                        .getInstance()
                        .getPathDefaultImage()
                        .getName(),
                "",
                Singleton.getMD5EncryptedString(MobileApplicationContext.getInstance()
                        .getPathDefaultImage()
                        .getAbsolutePath()),
                null,
                MobileApplicationContext
                        .getInstance()
                        .getVersion(),
                UUID.randomUUID().toString(),
                null,
                1,
                "",
                0));
    }

    /**
     * Jouer le son provenant du chemin
     *
     * @param fullCheminSon
     */
    public void JouerSon(String fullCheminSon) {
        // The previous player is stopped and released first, so at most one sound plays through
        // mp.
        ArreterSon();

        // Récupération du son correspondant au chemin image
        mp = MediaPlayer.create(MobileApplicationContext.getInstance(), Uri.parse(fullCheminSon));
        mp.start();
    }

    public void ArreterSon() {
        // Any exception from stop or release is only printed, so stopping a sound never interrupts
        // the step transition that called it.
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Demarrage du processus de création
     */
    private void Demarrage(boolean forceAnim) {
        // The start step where the user chooses between creating a sequence and reusing one.
        // Unlike the Avancer* methods, it leaves the GOTO argument unchanged.
        ArreterSon();

        StepperSequenceDemarrage stepperSequenceDemarrage = (StepperSequenceDemarrage) getChildFragmentManager().findFragmentByTag("StepperSequenceDemarrage");
        if (stepperSequenceDemarrage == null)
            stepperSequenceDemarrage = new StepperSequenceDemarrage();

        Charger(stepperSequenceDemarrage, "stepperProfilDemarrage", forceAnim);
    }

    /**
     * Affichage de la liste des séquences existantes à reutiliser
     */
    private void AvancerStepperChoixSequence(boolean forceAnim) {

        // GOTO is recorded before the fragment loads, so a state save taken at any point
        // afterwards reopens this list.
        getArguments().putString("GOTO", "LISTE_SEQ");

        ArreterSon();

        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            StepperSequenceChoisirSequence stepperSequenceChoisirSequence = (StepperSequenceChoisirSequence) fm.findFragmentByTag("StepperSequenceChoisirSequence");
            if (stepperSequenceChoisirSequence == null)
                stepperSequenceChoisirSequence = new StepperSequenceChoisirSequence();

            // Suite
            stepperSequenceChoisirSequence.setOnDialogResultListener(() -> {
                AvancerStepperAlerteChoixSeq(true);
            });

            Charger(stepperSequenceChoisirSequence, "StepperSequenceChoisirSequence", forceAnim);

            ((MyActivity) getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(view -> {
                Demarrage(false);
            }));
        }
    }

    /**
     * Edition des infos générales de la séquence
     */
    private void AvancerStepperInfoGene(boolean forceAnim) {

        // Records the detail step for state saving; "DETAIL" in onViewStateRestored leads back
        // here through AllerSurDetailSequence.
        getArguments().putString("GOTO", "DETAIL");

        ArreterSon();

        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            StepperSequenceInfoGene stepperSequenceInfoGene = (StepperSequenceInfoGene) fm.findFragmentByTag("StepperSequenceInfoGene");
            if (stepperSequenceInfoGene == null)
                stepperSequenceInfoGene = new StepperSequenceInfoGene();

            // Fresh, empty arguments are set on each visit, including on an instance found by tag.
            Bundle args = new Bundle();
            stepperSequenceInfoGene.setArguments(args);

            Charger(stepperSequenceInfoGene, "StepperSequenceInfoGene", forceAnim);
        }
    }

    /**
     * Presentation etape de la séquence
     */
    private void AvancerStepperEtapes(boolean forceAnim) {

        // Records the step-list screen for state saving.
        getArguments().putString("GOTO", "LISTE_ETAPE");

        ArreterSon();

        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            StepperSequenceEtapes stepperSequenceEtapes = (StepperSequenceEtapes) fm.findFragmentByTag("StepperSequenceEtapes");
            if (stepperSequenceEtapes == null)
                stepperSequenceEtapes = new StepperSequenceEtapes();

            Charger(stepperSequenceEtapes, "StepperSequenceEtapes", forceAnim);
        }
    }

    /**
     * Edition des infos d'une étape spécifique
     */
    private void AvancerStepperEtape(boolean forceAnim, int indexEtape, boolean ajout) {
        // The step index is stored next to GOTO, so onSaveInstanceState can save it and a restore
        // reopens the same step.
        getArguments().putString("GOTO", "ETAPE");
        getArguments().putInt("etape", indexEtape);

        ArreterSon();

        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            StepperSequenceEtape stepperSequenceEtape = (StepperSequenceEtape) fm.findFragmentByTag("StepperSequenceEtape");
            if (stepperSequenceEtape == null)
                stepperSequenceEtape = new StepperSequenceEtape();

            // The editor receives the step position and whether it was just appended. Ajout is
            // true only on the "ajouterEtape" path.
            Bundle bundle = new Bundle();
            bundle.putInt("IndexEtape", indexEtape);
            bundle.putBoolean("Ajout", ajout);
            stepperSequenceEtape.setArguments(bundle);

            Charger(stepperSequenceEtape, "StepperSequenceEtape", forceAnim);
        }
    }

    /**
     * Mettre à jour les alarmes
     */
    private void enregistrer() {
        // Code -1 marks a sequence created in this wizard, so it and each of its steps are
        // inserted. A sequence reused from the list skips this block, and only the alert pointing
        // to it is saved.
        if (Integer.valueOf(getSequence().get_Code()) == -1) {
            Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), MobileApplicationContext.getInstance().profilParDefault(), getSequence());
            // Each step is stored in list order, with MD5 hashes of its full image and sound paths
            // next to the raw paths.
            for (Etape etape : getSequence().getEtapes()) {
                // Enregistrement de l'étape
                Etape.Creer(MobileApplicationContext.getInstance().getBddParam(), getSequence(), etape.getLabel(), etape.getSoundPath(),
                        etape.getImagePath(), etape.getVersion(), Singleton.getMD5EncryptedString(etape.getFullCheminImage()),
                        Singleton.getMD5EncryptedString(etape.getFullCheminSon()), etape.getDuration());
            }
        }

        // The alert is linked to the sequence before saving, so the stored alert refers to it.
        getAlerte().setSequence(getSequence());

        Alerte.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), getAlerte(), MobileApplicationContext.getInstance().profilParDefault());

        // The data is reloaded from storage before the home screen is asked to refresh, so the
        // refresh sees the new records.
        MobileApplicationContext.getInstance().Charger();
        MobileApplicationContext.getInstance().notifyDemandeRefreshAccueil();

        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
        Profil profil = MobileApplicationContext.getInstance().profilParDefault();
        ((MyActivity) getActivity())
                .setTitle(MobileApplicationContext.getInstance().getString(R.string.app_name) + " ["
                        + profil.getNom() + "]");

        // Suppression de la vue courant
        StdFragment stdFragment = (StdFragment) getChildFragmentManager().findFragmentById(R.id.fLayout);
        // The visible step is removed, and then the wizard itself is popped.
        getChildFragmentManager().beginTransaction().remove(stdFragment).commit();

        // On vide la pile des fragments
        popFragment();

    }

    /**
     * Edition des infos d'une alarme
     */
    private void AvancerStepperAlerteChoixSeq(boolean forceAnim) {
        // The FROM argument tells the alert editor how it was reached. The receiver reads FROM
        // back from the editor's backButton broadcast to pick the back target.
        getArguments().putString("GOTO", "ALERTE_AVEC_SEQ_CHOISIE");

        ArreterSon();

        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            StepperEditeurAlarme1 stepperAlerteInfo = (StepperEditeurAlarme1) fm.findFragmentByTag("StepperEditeurAlarme1");
            if (stepperAlerteInfo == null) {
                stepperAlerteInfo = new StepperEditeurAlarme1();
            }

            Bundle args = new Bundle();
            args.putString("FROM", "AvancerStepperAlerteChoixSeq");
            stepperAlerteInfo.setArguments(args);

            Charger(stepperAlerteInfo, "StepperEditeurAlarme1", forceAnim);
        }
    }

    /**
     * Edition des infos d'une alarme
     */
    private void AvancerStepperAlerte(boolean forceAnim) {
        // Same editor as the reuse path, but reached after the steps list. Its FROM value makes
        // back return to that list.
        getArguments().putString("GOTO", "ALERTE");

        ArreterSon();

        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            StepperEditeurAlarme1 stepperAlerteInfo = (StepperEditeurAlarme1) fm.findFragmentByTag("StepperEditeurAlarme1");
            if (stepperAlerteInfo == null)
                stepperAlerteInfo = new StepperEditeurAlarme1();

            Bundle args = new Bundle();
            args.putString("FROM", "AvancerStepperAlerte");
            stepperAlerteInfo.setArguments(args);

            Charger(stepperAlerteInfo, "StepperEditeurAlarme1", forceAnim);
        }
    }

    /**
     * affichage du détail sequence
     */
    public void AllerSurDetailSequence(boolean forceAnim) {
        // Public entry point used for the "DETAIL" GOTO; it opens the general-information step.
        AvancerStepperInfoGene(forceAnim);
    }

    /**
     * Charger l'animation pour le fragment souhaité
     *
     * @param fragment le fragment à charger
     * @param tag      le tag
     * @param forceAnim transition animée
     */
    private void Charger(Fragment fragment, String tag, boolean forceAnim) {
        // Does nothing when detached. It first pops any back-stack entry named tag, inclusively,
        // then replaces the content of fLayout. Because the transaction is not added to the back
        // stack, each step replaces the previous one. The wait cursor is hidden right after
        // commit, which only schedules the transaction.
        if (getActivity() != null) {
            MyActivity myActivity = (MyActivity) getActivity();

            myActivity.showWaitCursor(getString(R.string.Patientez), getString(R.string.ChargementEnCours));

            // In setCustomAnimations order, the new fragment slides in, the old one fades out, and
            // on pop they fade in and slide out.
            if (forceAnim) {
                /* Animation de défilement entre les fragments */
                getChildFragmentManager()
                        .popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getChildFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                R.animator.slide_in,
                                R.animator.fade_out,
                                R.animator.fade_in,
                                R.animator.slide_out)
                        .replace(R.id.fLayout, fragment)
                        .commit();
                /* Fin */
            } else {
                getChildFragmentManager()
                        .popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fLayout, fragment)
                        .commit();
            }
            myActivity.hideWaitCursor();
        }
    }

    /**
     * Receives only in-process broadcasts with action "com.brivazo.stepper.sequence" while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        // Enregistrement de l'ecouteur
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).registerReceiver(stepperSequenceReceiver,
                new IntentFilter("com.brivazo.stepper.sequence"));
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart: once stopped, step broadcasts no longer reach
        // this fragment.
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).unregisterReceiver(stepperSequenceReceiver);
        // The wait-cursor listener added in onCreateView is removed here as well.
        MobileApplicationContext.getInstance().unregisterWaitCursorChanged(demandeSablierListener);

        super.onStop();
    }

    /**
     * Le receiver qui ecoute les messages des fragments du stepper de séquence
     */
    private class StepperSequenceReceiver extends BroadcastReceiver {
        /**
         * Routes each broadcast first by its "Fragment" extra, which names the sending step, then
         * by its "Action" extra. "backButton" actions never navigate at once: they rebind the
         * activity's back button so that its next press goes to the step before.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isWorking)
                return;
            isWorking = true;

            // Work is done only while the fragment is added. Otherwise the broadcast is just
            // logged and dropped.
            if (isAdded()) {
                Log.d(TAG, "onReceive: instancié");
                Log.d(TAG, intent.getStringExtra("Fragment"));
                if (intent.getStringExtra("Fragment").equals("StepperSequenceDemarrage")) {
                    // The choice is compared with enum ordinals. The default -1 matches none, so a
                    // broadcast without surChoix falls through to the Action check.
                    int choix = intent.getIntExtra("surChoix", -1);

                    if (choix == StepperSequenceDemarrage.eChoixSequence.eCreation.ordinal()) {
                        // With two or more existing sequences, creation is refused: a toast is
                        // shown and the mode switches to the sequence list. The guard is cleared
                        // before this early return so later broadcasts are still handled.
                        if (MobileApplicationContext.getInstance().getSequences().size() >= 2) {
                            Toast.makeText(getActivity(), MobileApplicationContext.getInstance().getString(R.string.DemoAjoutSequence), Toast.LENGTH_SHORT).show();
                            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE);
                            isWorking = false;
                            return;
                        }
                        AvancerStepperInfoGene(true);
                    } else if (choix == StepperSequenceDemarrage.eChoixSequence.eReutilise.ordinal()) {
                        AvancerStepperChoixSequence(true);
                    } else if (intent.getStringExtra("Action").equals("backButton")) {
                        ((MyActivity) getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Back from the start step leaves the wizard: it restores the
                                // shortcut panels, passes through INIT to home edit mode, resets
                                // the title and pops the child fragments.
                                if (isAdded()) {
                                    ((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
                                    ((MyActivity) getActivity()).rlRaccourcisUsers.setVisibility(View.GONE);
                                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.INIT);
                                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                                    Profil profil = MobileApplicationContext.getInstance().profilParDefault();
                                    ((MyActivity) getActivity())
                                            .setTitle(MobileApplicationContext.getInstance().getString(R.string.app_name) + " ["
                                                    + profil.getNom() + "]");

                                    popFragment(getChildFragmentManager());
                                    try {
                                        CreationSequence.this.finalize();
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            }
                        }));
                    }
                } else if (intent.getStringExtra("Fragment").equals("StepperSequenceInfoGene")) {
                    // "Suivant" goes from the general information to the steps list; back from the
                    // information step returns to the start step.
                    if (intent.getStringExtra("Action").equals("Suivant")) {
                        AvancerStepperEtapes(true);
                    } else if (intent.getStringExtra("Action").equals("backButton")) {
                        if (getActivity() != null) {
                            ((MyActivity) getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Demarrage(true);
                                }
                            }));
                        }
                    }
                } else if (intent.getStringExtra("Fragment").equals("StepperSequenceEtapes")) {
                    // From the steps list, "Suivant" opens the alert editor, while "ajouterEtape"
                    // and "modifierEtape" open the step editor.
                    if (intent.getStringExtra("Action").equals("Suivant")) {
                        AvancerStepperAlerte(true);
                    } else if (intent.getStringExtra("Action").equals("ajouterEtape")) {
                        // Création d'un objet étape
                        Etape ajoutEtape = new Etape(getSequence().getEtapes().size(), getSequence().getEtapes().size(),
                                MobileApplicationContext.getInstance().getString(R.string.NouvelleEtape), null,
                                MobileApplicationContext.getInstance().getPathDefaultImage().getName(), 0,
                                Singleton.getMD5EncryptedString(MobileApplicationContext.getInstance().getPathDefaultImage().getAbsolutePath()),
                                null, MobileApplicationContext.getInstance().getVersion() + 1, UUID.randomUUID().toString());
                        // The new step was built with both position values equal to the list size
                        // before insertion, so with 3 steps it gets 3 and lands last. Its version
                        // is the app version plus one.
                        getSequence().getEtapes().add(ajoutEtape);

                        AvancerStepperEtape(true, getSequence().getEtapes().indexOf(ajoutEtape), true);
                    } else if (intent.getStringExtra("Action").equals("modifierEtape")) {
                        // A missing IndexEtape yields -1, and the broadcast is then ignored.
                        int indexEtape = intent.getIntExtra("IndexEtape", -1);

                        if (indexEtape != -1)
                            AvancerStepperEtape(true, indexEtape, false);
                    } else if (intent.getStringExtra("Action").equals("backButton")) {
                        ((MyActivity) getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AvancerStepperInfoGene(true);
                            }
                        }));
                    }
                } else if (intent.getStringExtra("Fragment").equals("StepperSequenceEtape")) {
                    // Validating a step, or going back from it, returns to the steps list.
                    if (intent.getStringExtra("Action").equals("Valider")) {
                        AvancerStepperEtapes(true);
                    } else if (intent.getStringExtra("Action").equals("backButton")) {
                        ((MyActivity) getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Si on est en mode ajout, annuler l'étape nouvellement ajouter
                                if (intent.getBooleanExtra("ajout", false)) {
                                    // The click listener captures this broadcast, so the extras it
                                    // reads are those of the broadcast that bound it. A cancelled
                                    // addition removes the appended step only when its index is in
                                    // range; for example, index 3 in a list of 4 steps is removed.
                                    int indexEtape = intent.getIntExtra("index", -1);
                                    if (indexEtape != -1 && getSequence().getEtapes().size() > indexEtape) {
                                        getSequence().getEtapes().remove(indexEtape);
                                    }
                                }

                                AvancerStepperEtapes(true);
                            }
                        }));
                    }
                } else if (intent.getStringExtra("Fragment").equals("StepperEditeurAlarme1")) {
                    // "validated" saves everything and closes the wizard through enregistrer.
                    if (intent.getStringExtra("Action").equals("validated")) {
                        enregistrer();
                    } else if (intent.getStringExtra("Action").equals("backButton")) {
                        // FROM, echoed back by the alert editor, picks the back target: the reuse
                        // path returns to the sequence list and the creation path to the steps
                        // list.
                        if (intent.getStringExtra("FROM").equals("AvancerStepperAlerteChoixSeq")) {
                            ((MyActivity) getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AvancerStepperChoixSequence(true);
                                }
                            }));
                        } else if (intent.getStringExtra("FROM").equals("AvancerStepperAlerte")) {
                            ((MyActivity) getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AvancerStepperEtapes(true);
                                }
                            }));
                        }
                    }
                }
            } else {
                Log.d(TAG, "onReceive: Non instancié");
            }
            // Reached after every branch, including the not-added case, so the next broadcast is
            // handled.
            isWorking = false;
        }
    }
}
