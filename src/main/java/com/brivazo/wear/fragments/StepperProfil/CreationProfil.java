/*
 * Hosts a profile-creation wizard whose steps are child fragments swapped into the fLayout
 * container. A start screen leads either to steps 0 to 3 for a new profile or to a
 * web-synchronised branch, and each step's result listener loads the next child. The profile being
 * built lives in the application context's profilSVG, and each step writes its key to the
 * arguments as GOTO, so saved state can reopen the same step with the profile serialised as JSON.
 * Each step also rebinds the activity's back button to the previous step, and the final result
 * saves the profile and notifies the activity.
 */
package com.brivazo.wear.fragments.StepperProfil;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.common.codec.JsonProfileCodec;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.ui.StdFragment;

import java.util.UUID;

import org.json.JSONObject;

public class CreationProfil extends StdFragment {


    final String TAG = "CreationProfil";

    // Pour memoriser la sablier
    private MobileApplicationContext.DemandeSablierListener demandeSablierListener;

    /**
     * Set to the fragment whose view was created most recently, in onCreateView; it stays null
     * until a view has been built.
     */
    private static CreationProfil instance;
    public static CreationProfil getInstance() { return instance;}

    private TextView title_text;

    // Gestion des instances du StdFragment
    void setProfilSvg(Profil _Prof)
    {
        // The profile under construction is held in the application context rather than in this
        // fragment, so it outlives a recreated instance of this fragment.
        MobileApplicationContext.getInstance().profilSVG = _Prof;
    }
    Profil getProfilSvg()
    {
        return MobileApplicationContext.getInstance().profilSVG;
    }





    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Publishes this fragment as the static instance before anything else is built.
        instance = this;
        View convertView = inflater.inflate(R.layout.activity_creation_profil, container, false);
        title_text = (TextView) convertView.findViewById(R.id.title_text);


        ((MyActivity)getActivity()).cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(v -> {

            // Cancel removes whichever step currently sits in fLayout, then pops the wizard itself
            // and brings back the home shortcuts instead of the user shortcuts.
            StdFragment childFrag = (StdFragment)getChildFragmentManager().findFragmentById(R.id.fLayout);
            getChildFragmentManager().beginTransaction().remove(childFrag).commit();

            popFragment();

            ((MyActivity)getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
            ((MyActivity)getActivity()).rlRaccourcisUsers.setVisibility(View.GONE);
            // The mode is set to INIT and then to ACCUEIL_MODIF in that order, so ACCUEIL_MODIF is
            // the mode left in place.
            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.INIT);
            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);


            Profil p = MobileApplicationContext.getInstance().profilParDefault();

            // Title example: if the default profile is named Bureau, the title becomes the app
            // name followed by " [Bureau]". If there is no default profile or it has no name, the
            // title ends in " []".
            if (p != null && p.getNom() != null) {

                ((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.app_name) + " [" + p.getNom() + "]");
            }
            else
            {
                ((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.app_name) + " []");

            }
        }));

        // Forwards wait-cursor show and hide requests from the application context to the
        // activity. The getActivity() checks drop any request that arrives while the fragment is
        // not attached.
        demandeSablierListener = new MobileApplicationContext.DemandeSablierListener() {
            @Override
            public void HideWaitCursor() {
                if(getActivity()!= null) {
                    ((MyActivity) getActivity()).hideWaitCursor();
                }
            }

            @Override
            public void ShowWaitCursor(String pTitre, String pSous_texte) {
                if(getActivity()!= null) {
                    ((MyActivity) getActivity()).showWaitCursor(pTitre, pSous_texte);
                }
            }
        };




        return convertView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        // Marks the wizard as creating a new profile from the start. The start screen's listener
        // later overwrites this choice.
        super.onCreate(savedInstanceState);
        // Une fois ce menu lancé on sait qu'il est temps de créer un nouveau profil
        MobileApplicationContext.getInstance().choix = StepperProfilDemarrage.eChoixProfil.eNouveau;


        // Keeps the soft keyboard hidden when the wizard window gets focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: ");
        super.onSaveInstanceState(outState);

        // Copies the step key that the last Demarrage or Avancer call wrote into the arguments, so
        // onViewStateRestored can switch on it.
        outState.putString("GOTO",getArguments().getString("GOTO"));
        // A blank profile is created when none exists, so the saved "Profil" entry always holds a
        // serialised profile.
        if (getProfilSvg() == null)
        {
            CreerInstanceProfil();
        }
        // The JSON string from toJson(null, null) is read back by JsonProfileCodec in
        // RestaurerInstances.
        outState.putString("Profil", getProfilSvg().toJson(null, null).toString());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored: ");
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState == null)
        {
            Log.d(TAG, "onViewStateRestored: ");

            // On considère que le savedInstanceState s'il est null c'est la 1ere  fois que le formulaire s'affiche donc on commence par reinit les variables globales
            CreerInstanceProfil();

            // The first display shows the start screen without animation.
            Demarrage(false);



        }
        else
        {
            // Il s'agit d'un resumé on va donc
            // 1/ Restaurer les memo des bundles
            RestaurerInstances(savedInstanceState);

            // 2/ Se repositionner sur la bonne étape
            switch(savedInstanceState.getString("GOTO")){
                // Each case redraws its step without animation. A key other than these six loads
                // no step.
                case "DEMARAGE":
                    Demarrage(false);
                    break;
                case "STEPSYNCH":
                    AvancerStepperProfilSynchronise(false);
                    break;
                case "STEP0":
                    AvancerStepperVers0(false);
                    break;
                case "STEP1":
                    AvancerStepperVers1(false);
                    break;
                case "STEP2":
                    AvancerStepperVers2(false);
                    break;
                case "STEP3":
                    AvancerStepperVers3(false);
                    break;

            }

        }


    }

    private void RestaurerInstances(Bundle savedInstanceState)
    {
        // Only a non-blank "Profil" entry is decoded. A blank or absent entry, or any exception
        // while parsing or decoding, falls back to a fresh profile, so profilSVG is set on every
        // path.
        if( savedInstanceState != null && savedInstanceState.getString("Profil","").trim().length() > 0)
        {
            JsonProfileCodec jpc = new JsonProfileCodec();
            try {
                setProfilSvg(jpc.decode(new JSONObject(savedInstanceState.getString("Profil", ""))));
            } catch (Exception e) {
                e.printStackTrace();
                CreerInstanceProfil();
            }
        }
        else
        {
            CreerInstanceProfil();
        }
    }

    private void CreerInstanceProfil()
    {
        // Blank profile with ID -1, an empty name, a random UUID string, colour blue and
        // Profil.paramDefaultH24. It is passed to Profil.Enregistrer only from the step 3 and
        // synchronisation result listeners.
        Profil PR = new Profil(-1,"",true,true,true,true,null,null,null,null,null,null,null,null,null,null,false,true,false,false,null, true,null,null,null,null,null,null,0, UUID.randomUUID().toString(),true,Profil.paramDefaultH24,Color.BLUE,"");
        // The profile is published first; its standard params are then loaded from the database by
        // this profile's ID and attached to it.
        setProfilSvg(PR);
        //Et charger les params standard
        PR.setMesParams( new Params().Charger(MobileApplicationContext.getInstance().getBdd(),PR.getID()));

    }

    /**
     * Shows the start screen and records DEMARAGE as the step to restore. The choice made there
     * decides between the new-profile steps and the synchronised branch.
     */
    private void Demarrage(boolean pAnimation){

        StepperProfilDemarrage startFragment;

        // GOTO is written before the child is loaded, so a state save during the transition
        // already points at this step.
        getArguments().putString("GOTO", "DEMARAGE");
        // Reuses a child already registered under this tag, otherwise creates a new one. The
        // arguments and listener are set again in both cases.
        startFragment = (StepperProfilDemarrage) getChildFragmentManager().findFragmentByTag("StepperProfilDemarrage");
        if (startFragment == null) {
            startFragment = new StepperProfilDemarrage();
        }
        // Initialisation des param
        Bundle bRetour = new Bundle();
        // Only the FirstProfil flag is passed down to the step, and it defaults to false when the
        // caller did not set it.
        bRetour.putBoolean("FirstProfil",getArguments().getBoolean("FirstProfil",false));
        startFragment.setArguments(bRetour);

        // Appliquer les changements
        Charger(startFragment,"stepperProfilDemarrage",pAnimation);


        // The choice is stored in the context before branching. A value other than eNouveau or
        // eSynchroWeb leaves the start screen in place.
        startFragment.setOnDialogResultListener((StepperProfilDemarrage.eChoixProfil pChoix) -> {

            // Memoriser le choix
            MobileApplicationContext.getInstance().choix = pChoix;
            switch (pChoix) {
                case eNouveau:
                    AvancerStepperVers0(true);
                    break;
                case eSynchroWeb:
                    AvancerStepperProfilSynchronise(true);
                    break;
                default:
                    break;
            }
        });

        // In first-profile mode the back button is bound to an empty handler, so the wizard cannot
        // be left from the start screen.
        if (getArguments() != null && getArguments().containsKey("FirstProfil") && getArguments().getBoolean("FirstProfil") == true) {
            // On force l'utilsateur à saisir son profil
            ((MyActivity)getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(view -> {
                //RIEN

            }));

        } else {
            ((MyActivity)getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(view -> {

                // Back from the start screen removes the current step and calls popFragment twice.
                // It then restores the shortcuts, the mode and the title the same way cancel does.
                StdFragment childFrag =(StdFragment) getChildFragmentManager().findFragmentById(R.id.fLayout);
                getChildFragmentManager().beginTransaction().remove(childFrag).commit();


                //Suppression du fragment stdcreation profil
                popFragment();
                // Suppression du fragment que l'on vient d'arriver
                popFragment();

                ((MyActivity)getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
                ((MyActivity)getActivity()).rlRaccourcisUsers.setVisibility(View.GONE);
                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.INIT);
                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);


                Profil p = MobileApplicationContext.getInstance().profilParDefault();

                ((MyActivity)getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.app_name) + " ["+ (p != null && p.getNom() != null ? p.getNom() : "") + "]");

            }));
        }



    }

    /**
     * Step 0 edits the name and switches. Its Next result opens step 1, and back returns to the
     * start screen with animation.
     */
    private void AvancerStepperVers0(boolean pAnimation){

        StepperProfilCreationProfilEtape0 startFragment;
        getArguments().putString("GOTO", "STEP0");
        startFragment = (StepperProfilCreationProfilEtape0) getChildFragmentManager().findFragmentByTag("StepperProfilCreationProfilEtape0");
        if (startFragment == null) {
            startFragment = new StepperProfilCreationProfilEtape0();
        }
        // The listener is attached before Charger, so the step's Next button reaches this wizard
        // as soon as the step is shown.
        startFragment.setOnDialogResultListener(() -> {
            AvancerStepperVers1(true);
        });

        // Initialisation des param
        Bundle bRetour = new Bundle();
        bRetour.putBoolean("FirstProfil",getArguments().getBoolean("FirstProfil",false));
        startFragment.setArguments(bRetour);

        // Appliquer all in Fragment
        Charger(startFragment,"StepperProfilCreationProfilEtape0",pAnimation);



        ((MyActivity)getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            Demarrage(true);
        }));



    }
    /**
     * Step 1 follows the same pattern: Next opens step 2 and back returns to step 0.
     */
    private void AvancerStepperVers1(boolean pAnimation){

        StepperProfilCreationProfilEtape1 startFragment;
        getArguments().putString("GOTO", "STEP1");
        startFragment = (StepperProfilCreationProfilEtape1) getChildFragmentManager().findFragmentByTag("StepperProfilCreationProfilEtape1");
        if (startFragment == null) {
            startFragment = new StepperProfilCreationProfilEtape1();
        }


        // Initialisation des param
        Bundle bRetour = new Bundle();
        bRetour.putBoolean("FirstProfil",getArguments().getBoolean("FirstProfil",false));
        startFragment.setArguments(bRetour);

        startFragment.setOnDialogResultListener(() -> {
            AvancerStepperVers2(true);
        });


        // Appliquer all in Fragment
        Charger(startFragment,"StepperProfilCreationProfilEtape1",pAnimation);


        ((MyActivity)getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            AvancerStepperVers0(true);
        }));




    }


    /**
     * Step 2: Next opens step 3 and back returns to step 1.
     */
    private void AvancerStepperVers2(boolean pAnimation){

        StepperProfilCreationProfilEtape2 startFragment;

        getArguments().putString("GOTO", "STEP2");
        startFragment = (StepperProfilCreationProfilEtape2) getChildFragmentManager().findFragmentByTag("StepperProfilCreationProfilEtape2");
        if (startFragment == null) {
            startFragment = new StepperProfilCreationProfilEtape2();
        }

        // Initialisation des param
        Bundle bRetour = new Bundle();
        bRetour.putBoolean("FirstProfil",getArguments().getBoolean("FirstProfil",false));
        startFragment.setArguments(bRetour);

        startFragment.setOnDialogResultListener(() -> {
            AvancerStepperVers3(true);
        });

        // Appliquer all in Fragment
        Charger(startFragment,"StepperProfilCreationProfilEtape2",pAnimation);


        ((MyActivity)getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            AvancerStepperVers1(true);
        }));




    }

    /**
     * Step 3 is the last step. Its result saves the profile and closes the wizard instead of
     * advancing, and back returns to step 2.
     */
    private void AvancerStepperVers3(boolean pAnimation){

        StepperProfilCreationProfilEtape3 startFragment;

        getArguments().putString("GOTO", "STEP3");
        startFragment = (StepperProfilCreationProfilEtape3) getChildFragmentManager().findFragmentByTag("StepperProfilCreationProfilEtape3");
        if (startFragment == null) {
            startFragment = new StepperProfilCreationProfilEtape3();
        }


        // Initialisation des param
        Bundle bRetour = new Bundle();
        bRetour.putBoolean("FirstProfil",getArguments().getBoolean("FirstProfil",false));
        startFragment.setArguments(bRetour);

        startFragment.setOnDialogResultListener(() -> {
            // Mémoriser en BDD
            // Suppression du fragment stdcreation profil
            popFragment();
            // The profile is saved through the getBddParam database first. Each of its params is
            // then saved under getProfilSvg().getID(), read after Profil.Enregistrer has returned.
            Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), getProfilSvg());
            for (Param param : getProfilSvg().getMesParams().getParams().values())
                param.enregistrer(MobileApplicationContext.getInstance().getBddParam(), getProfilSvg().getID());
            // Si on n'est même pas enregistré sans la base, l'ajouter à la liste avant en mémoire
            if (MobileApplicationContext.getInstance().ListeDesProfils.contains(getProfilSvg())  == false)
            {
                // contains relies on Profil equality, so a profile already in the list is not
                // added twice. The activity is then given the profile ID and the FirstProfil flag.
                MobileApplicationContext.getInstance().ListeDesProfils.add(getProfilSvg());
            }
            ((MyActivity)getActivity()).AppliquerRetourSurCreationProfil(getProfilSvg().getID(),getArguments().getBoolean("FirstProfil",false));

        });

        // Appliquer all in Fragment
        Charger(startFragment,"StepperProfilCreationProfilEtape3",pAnimation);



        ((MyActivity)getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            AvancerStepperVers2(true);
        }));




    }


    /**
     * Synchronised branch chosen on the start screen. Its key is STEPSYNCH, and back returns to
     * the start screen.
     */
    private void AvancerStepperProfilSynchronise(boolean pAnimation)
    {


        StepperProfilSynchroWeb startFragment;
        getArguments().putString("GOTO", "STEPSYNCH");
        startFragment = (StepperProfilSynchroWeb) getChildFragmentManager().findFragmentByTag("StepperProfilSynchroWeb");
        if (startFragment == null) {
            startFragment = new StepperProfilSynchroWeb();
        }

        // Initialisation des param
        Bundle bRetour = new Bundle();
        bRetour.putBoolean("FirstProfil",getArguments().getBoolean("FirstProfil",false));
        startFragment.setArguments(bRetour);

        // Actions qui se déclencheront aprés le syncrho
        startFragment.setOnDialogResultListener(() -> {

            // Mémoriser en BDD
            // Suppression du fragment stdcreation profil
            popFragment();
            // Unlike step 3, only the profile record is saved here; no loop writes its params.
            Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), getProfilSvg());
            // Si on n'est même pas enregistré sans la base, l'ajouter à la liste avant en mémoire
            if (MobileApplicationContext.getInstance().ListeDesProfils.contains(getProfilSvg())  == false)
            {
                MobileApplicationContext.getInstance().ListeDesProfils.add(getProfilSvg());
            }
            ((MyActivity)getActivity()).AppliquerRetourSurCreationProfil(getProfilSvg().getID(),getArguments().getBoolean("FirstProfil",false));
        });

        // Appliquer all in Fragment
        Charger(startFragment,"StepperProfilCreationProfilEtape3",pAnimation);

        ((MyActivity)getActivity()).backButton.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            Demarrage(true);
        }));



    }




    /**
     * Sets the wizard's header text. title_text is assigned only in onCreateView, so the view must
     * exist before this is called.
     */
    public void setTitre(String pTitre)
    {

        title_text.setText(pTitre);
    }






    /**
     * Replaces the content of fLayout with the given step, using slide and fade animations when
     * pAnimation is true. The wait cursor is shown and hidden within this same call.
     */
    private void Charger(Fragment p, String pTag,boolean pAnimation)
    {

        ((MyActivity)getActivity()).showWaitCursor(getString(R.string.Patientez),getString(R.string.ChargementEnCours));
        if (pAnimation == true) {
            // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE: it pops the back-stack entry
            // named pTag together with every entry above it. The replace that follows is not added
            // to the back stack.
            getChildFragmentManager().popBackStack(pTag, 1);
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.slide_in, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out)
                    .replace(R.id.fLayout, p)
                    .commit();
        } else {
            getChildFragmentManager().popBackStack(pTag, 1);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fLayout, p)
                    .commit();
        }
        ((MyActivity)getActivity()).hideWaitCursor();

    }



    @Override
    public void onStart(){
        super.onStart();
        // Pairs with the unregister in onStop, so the context holds the listener only while the
        // fragment is started.
        MobileApplicationContext.getInstance().registerWaitCursorChanged(demandeSablierListener);
    }

    @Override
    public void onPause(){

        super.onPause();

    }
    @Override
    public void onStop(){
        // Unregistered before super.onStop, so no cursor callbacks reach a stopped fragment.
        // Registration happens only in onStart.
        MobileApplicationContext.getInstance().unregisterWaitCursorChanged(demandeSablierListener);
        super.onStop();


    }

}
