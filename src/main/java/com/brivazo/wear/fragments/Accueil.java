/*
 * Drives the home screen of the wearable companion for the default profile. It shows the profile's
 * name, its sound and planning checkboxes, the next planned event, a swipeable day-by-day planning
 * pager and a drill-down list of sequences, and it switches between a user layout and an editing
 * layout as the application mode changes. Shared state lives in the MobileApplicationContext
 * singleton (profiles, sequences, mode, next event), and InitialiserControles, Refresh and
 * RechargerPlanning re-read it into the widgets whenever a listener, broadcast or activity
 * callback fires. onCreateView binds views and subscribes listeners, onResume rebuilds the pager
 * from the saved week, and onSaveInstanceState stores that week back.
 */
package com.brivazo.wear.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.NavSequences;
import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Planificateur;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brivazo.common.i18n.DateI18n;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.CaptureActivityPortrait;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdapterNavigationSeq;
import com.brivazo.wear.fragments.Dialog.ChoisirDate;
import com.brivazo.wear.fragments.StepperSequence.CreationSequence;
import com.brivazo.wear.ui.FragmentIntentIntegrator;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;
import com.brivazo.wear.utils.PagerAdapterSlidePlanning;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class Accueil extends StdFragment {

    /**
     * Request and result codes compared in onActivityResult: CREATION_SEQUENCE selects the wizard
     * branch, and within it SEQUENCE_CREEE_OK and RESULT_CANCELED (0, the same value as
     * Activity.RESULT_CANCELED) pick the outcome.
     */
    private final int RETOUR_LOCK = 123, CREATION_SEQUENCE = 777, SEQUENCE_CREEE_OK = 999, RESULT_CANCELED = 0;
    private TextView txtProchaineEvt = null;
    private EditText text = null;
    private CheckBox chkAlerte = null, chkSon = null;
    public ImageButton cmdAjouterAlerte;
    private ImageButton cmdQrCode;
    private RecyclerView lvSequence = null;
    private ListView mDataItemList = null;
    private boolean mResolvingError = false;
    private Menu menu;
    private Handler mHandler;
    private ImageView imgProfil = null, imgViewSemaine = null, imgViewSequences;
    private LinearLayout llEmploiDuTemps, rl2, rlMenuAccueil;
    private LinearLayout llSeq;
    private RelativeLayout llSemaine;
    /**
     * Indicator views under the calendar, synopsis and sequence tabs; exactly one is made visible
     * when a tab is chosen.
     */
    private View selectCalendrier = null, selectSynopte = null, selectSeq = null;
    private boolean viewVisible = false;
    private Dictionary<MenuItem, Profil> mDic;
    /**
     * Registered in onStart and unregistered in onStop, so synchronization broadcasts reach the
     * fragment only while it is started.
     */
    private SynchronizationReceiver synchronizationReceiver = new SynchronizationReceiver();
    private RafraichissementAcceuil rafraichissementAcceuil = new RafraichissementAcceuil();
    private ImageView imageView2 = null;
    private LinearLayout linear;
    private ViewPager mPager;
    private PagerAdapterSlidePlanning mPagerAdapter;
    /**
     * A single divider instance lets ChargerSequences remove it before adding it again, so
     * repeated reloads do not stack dividers on the list.
     */
    private final DividerItemDecoration dividerSequence = new DividerItemDecoration();
    // Subscribed in onCreateView, unsubscribed in onDestroyView
    private MobileApplicationContext.NotificationListener alarmesListener;
    private MobileApplicationContext.ApplicationModeChangedListener modeListener;
    private MobileApplicationContext.UpdateListener updateListener;
    private MobileApplicationContext.DemandeRafraichissementAccueilListener refreshListener;

    /**
     * Week start (epoch millis) and day-of-week number restored from the saved state; FirstDay
     * stays null on a fresh start, which tells onResume to begin at today.
     */
    Long FirstDay;
    Integer DayNumber;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        view = inflater.inflate(R.layout.accueil, container, false);

        // Calls are not posted through this handler anywhere here; InitialiserControles goes
        // through runOnUiThread instead.
        mHandler = new Handler();

        // Any alarm notification re-reads the default profile into the controls.
        MobileApplicationContext.getInstance().sAbonnerAuxAlarmes(alarmesListener = () -> InitialiserControles());

        chkAlerte = (CheckBox) view.findViewById(R.id.chkAlerte);

        imgProfil = (ImageView) view.findViewById(R.id.imgProfil);
        imgViewSemaine = (ImageView) view.findViewById(R.id.imgViewSemaine);
        imgViewSequences = (ImageView) view.findViewById(R.id.imgViewSequences);
        lvSequence = (RecyclerView) view.findViewById(R.id.lvSequence);
        chkSon = (CheckBox) view.findViewById(R.id.chkSon);
        text = (EditText) view.findViewById(android.support.v4.R.id.text);
        cmdAjouterAlerte = (ImageButton) view.findViewById(R.id.cmdAjouterEtape);
        llSemaine = (RelativeLayout) view.findViewById(R.id.llSemaine);
        llSeq = (LinearLayout) view.findViewById(R.id.llSeq);
        selectCalendrier = view.findViewById(R.id.selectCalendrier);
        selectSynopte = view.findViewById(R.id.selectSynopte);
        selectSeq = view.findViewById(R.id.selectSeq);
        llEmploiDuTemps = (LinearLayout) view.findViewById(R.id.llEmploiDuTemps);
        rl2 = (LinearLayout) view.findViewById(R.id.rl2);
        rlMenuAccueil = (LinearLayout) view.findViewById(R.id.rlMenuAccueil);

        ImageButton cmdToday = (ImageButton) view.findViewById(R.id.cmdToday);
        // Jumps the current pager page to today: the calendar is cut to midnight, the weekday is
        // taken first, then the calendar steps back to Monday. Thursday gives jou = 5 and three
        // steps back; Sunday gives jou = 1 and six steps back, so Sunday belongs to the week that
        // began the previous Monday.
        cmdToday.setOnClickListener(OneTimeClickEventFilter.with((v) -> {
            PlanningJour currentPlanningJour = (PlanningJour) mPagerAdapter.getItem(mPager.getCurrentItem());
            Calendar calendrier = Calendar.getInstance();
            calendrier.set(Calendar.HOUR_OF_DAY, 0);
            calendrier.set(Calendar.MINUTE, 0);
            calendrier.set(Calendar.SECOND, 0);
            calendrier.set(Calendar.MILLISECOND, 0);
            int jou = calendrier.get(Calendar.DAY_OF_WEEK);
            // Go back to the Monday of the current week
            while (calendrier.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                calendrier.add(Calendar.DATE, -1);

            // The page gets the Monday as week start and the remembered weekday as the day to
            // show, then the adapter reinitialises around the current position so neighbouring
            // pages follow.
            currentPlanningJour.setDatePremierJourSemaine(calendrier);
            currentPlanningJour.ChargerJournee(jou);

            mPagerAdapter.ReInitialiser(mPager.getCurrentItem());
        }));

        ImageButton cmdRechercherDate = (ImageButton) view.findViewById(R.id.cmdRechercherDate);
        cmdRechercherDate.setOnClickListener(OneTimeClickEventFilter.with((v) -> {
            ChoisirDate choixDate = new ChoisirDate();
            // Same Monday search as the today button, applied to the date picked in the dialog;
            // the returned Calendar is moved in place, with no copy made.
            choixDate.setOnDialogResultListener(result -> {

                PlanningJour currentPlanningJour = (PlanningJour) mPagerAdapter.getItem(mPager.getCurrentItem());
                Calendar calendrier = result;
                int jou = calendrier.get(Calendar.DAY_OF_WEEK);
                // Go back to the Monday of the chosen week
                while (calendrier.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                    calendrier.add(Calendar.DATE, -1);
                currentPlanningJour.setDatePremierJourSemaine(calendrier);
                currentPlanningJour.ChargerJournee(jou);

                mPagerAdapter.ReInitialiser(mPager.getCurrentItem());
            });
            // Shown through the child fragment manager so the dialog belongs to this fragment.
            choixDate.show(Accueil.this.getChildFragmentManager(), "CHOIX_DATE");
        }));

        // setChecked from InitialiserControles fires this listener only when the state actually
        // changes, so the save-and-refresh below does not loop. Both the profile and its SONACTIF
        // parameter are written to the parameter store before the controls are refreshed.
        chkSon.setOnCheckedChangeListener((buttonView, isChecked) -> {

            Profil profil = MobileApplicationContext.getInstance().profilParDefault();
            if (profil != null) {
                profil.setSonActive(isChecked);
                Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), profil);
                profil.getMesParams().getParams().get("SONACTIF").enregistrer(MobileApplicationContext.getInstance().getBddParam(), profil.getID());

                InitialiserControles();
            } else {
                Toast.makeText(MobileApplicationContext.getInstance(), R.string.AucunProfilParDefaut, Toast.LENGTH_SHORT).show();
            }
        });

        // Same save path as the sound box, writing the planning flag and the PLANNINGACTIF
        // parameter.
        chkAlerte.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Profil profil = MobileApplicationContext.getInstance().profilParDefault();
            if (profil != null) {
                profil.setPlanningActif(isChecked);
                Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), profil);
                profil.getMesParams().getParams().get("PLANNINGACTIF").enregistrer(MobileApplicationContext.getInstance().getBddParam(), profil.getID());

                InitialiserControles();
            } else {
                Toast.makeText(MobileApplicationContext.getInstance(),
                        MobileApplicationContext.getInstance().getString(R.string.AucunProfilParDefaut), Toast.LENGTH_SHORT).show();
            }
        });
        txtProchaineEvt = (TextView) view.findViewById(R.id.txtProchaineEvt);

        // Typing renames the default profile. InitialiserControles calls setText with the
        // profile's current name, which then equals the stored name, so that call does not write a
        // new name.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence c, int arg1, int arg2, int arg3) {

                Profil profil = MobileApplicationContext.getInstance().profilParDefault();
                // A profile whose name is null is never renamed from here; a new name also stamps
                // the profile with the application's current version.
                if (profil != null && profil.getNom() != null && !c.toString().equals(profil.getNom())) {
                    profil.setNom(c.toString());
                    profil.setVersion(MobileApplicationContext.getInstance().getVersion());
                    Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), profil);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves the default profile after every edit and, when a menu is held, retitles
                // the menu item at the profile's position in ListeDesProfils; lastIndexOf gives -1
                // when the profile is not in the list, which skips the retitle.
                Profil profil = MobileApplicationContext.getInstance().profilParDefault();
                if (profil != null) {
                    Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), profil);

                    int x = MobileApplicationContext.getInstance().ListeDesProfils.lastIndexOf(profil);
                    if (x != -1 && menu != null)
                        menu.getItem(x).setTitle(profil.getNom());
                }
            }

        });

        imageView2 = (ImageView) view.findViewById(R.id.imageView2);
        imgViewSequences = (ImageView) view.findViewById(R.id.imgViewSequences);


        mDataItemList = (ListView) view.findViewById(R.id.mDataItemList);
        mDataItemList.setVisibility(View.INVISIBLE);

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setDrawingCacheEnabled(false);
        // Keeps two pages on each side of the current one alive so their planning fragments do not
        // need rebuilding on a short swipe.
        mPager.setOffscreenPageLimit(2);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each page that becomes current is reinitialised through the adapter, with its
                // position as the new reference.
                mPagerAdapter.ReInitialiser(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        InitialiserControles();

        ((MyActivity) getActivity()).DemandeDeCreationMotDePasseAdmin();

        // linear and bd must be bound before the mode switch further down, because
        // activerModeAdministrateur calls sePositionnerCalendrier, which hides both.
        linear = (LinearLayout) view.findViewById(R.id.llSynopte);


        bd = (LinearLayout) view.findViewById(R.id.bd);

        cmdQrCode = (ImageButton) view.findViewById(R.id.cmdQrCode);
        LinearLayout llMesSequences = (LinearLayout) view.findViewById(R.id.llMesSequences);
        LinearLayout llMonEmploiDuTemps = (LinearLayout) view.findViewById(R.id.llMonEmploiDuTemps);
        // The active tab label uses the full colour and the other uses a faded copy.
        final int couleurActive = ContextCompat.getColor(MobileApplicationContext.getInstance(), R.color.iconThin);
        // The mask keeps the red, green and blue bytes and limits the alpha byte to the bits of
        // 0x70, so an opaque 0xFFrrggbb becomes 0x70rrggbb.
        final int couleurActiveSemiTransparente = couleurActive & 0x70ffffff;
        TextView txtMonEmploiDuTemps = (TextView) view.findViewById(R.id.txtMonEmploiDuTemps);
        TextView txtMesSequences = (TextView) view.findViewById(R.id.txtMesSequences);

        txtMonEmploiDuTemps.setTextColor(couleurActive);
        txtMesSequences.setTextColor(couleurActiveSemiTransparente);
        llMonEmploiDuTemps.setOnClickListener(clicked -> {

            txtMonEmploiDuTemps.setTextColor(couleurActive);
            txtMesSequences.setTextColor(couleurActiveSemiTransparente);

            sePositionnerCalendrier();
        });

        // Switches to the sequence tab: the pager, synopsis, week row and schedule area are hidden
        // and the sequence list is shown, the reverse of sePositionnerCalendrier.
        llMesSequences.setOnClickListener(clicked -> {

            txtMonEmploiDuTemps.setTextColor(couleurActiveSemiTransparente);
            txtMesSequences.setTextColor(couleurActive);

            mPager.setVisibility(View.GONE);
            linear.setVisibility(View.GONE);
            bd.setVisibility(View.GONE);
            llEmploiDuTemps.setVisibility(View.INVISIBLE);
            llSemaine.setVisibility(View.INVISIBLE);
            llSeq.setVisibility(View.VISIBLE);

            imgViewSemaine.setImageResource(R.drawable.calendrierbt);
            imgViewSequences.setImageResource(R.drawable.list);

            selectCalendrier.setVisibility(View.INVISIBLE);
            selectSynopte.setVisibility(View.INVISIBLE);
            selectSeq.setVisibility(View.VISIBLE);
        });

        // Opens the sequence-creation wizard at its start step on top of the activity's content
        // frame. The activity's shortcut bars are hidden and its drawer locked closed, and the
        // mode becomes WIZARD_SEQ_000, which activerModeAdministrateur leaves untouched.
        cmdAjouterAlerte.setOnClickListener(OneTimeClickEventFilter.with(clicked -> {

            CreationSequence cs = new CreationSequence();
            Bundle args = new Bundle();
            args.putString("GOTO", "START");
            cs.setArguments(args);
            AjouterFragment(cs, "WIZARD_SEQ");

            ((MyActivity) getActivity())
                    .rlRaccourcis.setVisibility(View.GONE);
            ((MyActivity) getActivity())
                    .rlRaccourcisUsers.setVisibility(View.GONE);
            ((MyActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.WIZARD_SEQ_000);
        }));

        // Starts a portrait QR scan on camera 0 with no prompt and no beep; the result comes back
        // to this fragment's onActivityResult through the default branch. A missing scanner
        // activity only shows a toast.
        cmdQrCode.setOnClickListener(OneTimeClickEventFilter.with(clicked -> {
            try {
                FragmentIntentIntegrator integrator = new FragmentIntentIntegrator(Accueil.this);
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.setPrompt("");
                integrator.setCameraId(0);
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(true);
                integrator.setOrientationLocked(true);
                integrator.initiateScan();
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(getActivity(), R.string.NoScannerFound, Toast.LENGTH_SHORT).show();
            }

        }));

        // Only the two home modes change the add button; every other mode leaves it as it was.
        MobileApplicationContext.getInstance().registerApplicationModeChanged(modeListener = (oldMode, newMode) -> {

            switch (newMode) {
                case ACCUEL:
                    cmdAjouterAlerte.setVisibility(View.GONE);
                    break;
                case ACCUEIL_MODIF:
                    cmdAjouterAlerte.setVisibility(View.VISIBLE);
                    break;
            }

        });

        // Of the update callbacks only updateEnd acts, reloading planning and sequences whatever
        // status it reports.
        MobileApplicationContext.getInstance().registerUpdateListener(updateListener = new MobileApplicationContext.UpdateListener() {
            @Override
            public void updatePending(int n) {

            }

            @Override
            public void updateStart() {

            }

            @Override
            public void updateProgress() {

            }

            @Override
            public void updateEnd(int status) {

                Refresh();
            }
        });

        // External refresh requests run the same reload as the end of an update.
        MobileApplicationContext.getInstance().registerDemandeRefreshAccueil(refreshListener = () -> Refresh());

        ((MyActivity) getActivity()).setSurMettreAJourAccueil(new MyActivity.MettreAJourAccueilListener() {
            @Override
            public void surPasserEnModeUser() {

                PasserEnModeUser();
            }

            @Override
            public void surActiverModeAdministrateur() {

                activerModeAdministrateur();
            }

            @Override
            public void surChargerSurChangementDeProfil() {

                ChargerSurChangementDeProfil();
            }

            @Override
            public void surRetourSurAccueil() {

                retourSurAccueil();
            }

            @Override
            public void surChangerModeUtilisateur() {

                ChangerModeUtilisateur();
            }

            @Override
            public void surInitialiserControles() {

                InitialiserControles();
            }

            @Override
            public void surDemandeDeCreationMotDePasseAdmin() {

            }

            @Override
            public void surVerrouillageAjout() {

                cmdAjouterAlerte.setVisibility(View.GONE);
            }
        });

        ((MyActivity) getActivity()).hideWaitCursor();

        // The starting layout follows the current mode: ACCUEL gives the user layout, and any
        // other mode gives the editing layout.
        if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEL) {
            PasserEnModeUser();
        } else
            activerModeAdministrateur();


        if (savedInstanceState != null) {


            // These values are only read by onResume, which rebuilds the pager at this week and
            // day.
            FirstDay = savedInstanceState.getLong("FirstDay");
            DayNumber = savedInstanceState.getInt("DayNumber");

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(FirstDay);


        }

        return view;

    }

    @Override
    public void onResume() {
        // The pager adapter is recreated on every resume, so the displayed week comes from
        // FirstDay when restored, otherwise from today.
        super.onResume();

        Calendar calendrierActuel = Calendar.getInstance();
        if (FirstDay != null)

            calendrierActuel.setTimeInMillis(FirstDay);


        // The start date is cut to midnight before it reaches the adapter, both for the restored
        // week start and for today.
        calendrierActuel.set(Calendar.HOUR_OF_DAY, 0);
        calendrierActuel.set(Calendar.MINUTE, 0);
        calendrierActuel.set(Calendar.SECOND, 0);
        calendrierActuel.set(Calendar.MILLISECOND, 0);
        if (FirstDay != null) {
            initUi(calendrierActuel, DayNumber);

        } else {
            // Without saved state the calendar is today rather than the week's Monday, and the day
            // number is today's DAY_OF_WEEK (Sunday = 1 through Saturday = 7).
            int jourEnCours = calendrierActuel.get(Calendar.DAY_OF_WEEK);
            initUi(calendrierActuel, jourEnCours);
        }

        InitialiserControles();
        ((MyActivity) getActivity()).ifHuaweiAlert();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The week and day are read from the current page when its fragment is attached, otherwise
        // from the values the adapter was built with, so a detached page still yields a position
        // to restore.
        if (mPagerAdapter != null) {
            PlanningJour p = (PlanningJour) mPagerAdapter.getItem(mPager.getCurrentItem());
            if (p.isAdded()) {

                outState.putLong("FirstDay", p.getDatePremierJourSemaine().getTimeInMillis());
                outState.putInt("DayNumber", p.getNumeroJourEncours());

            } else {
                outState.putLong("FirstDay", mPagerAdapter.getDate().getTimeInMillis());
                outState.putInt("DayNumber", mPagerAdapter.getNumJOur());
            }

        } else {
            Toast.makeText(MobileApplicationContext.getInstance(), "Non Initialise", Toast.LENGTH_LONG).show();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).unregisterReceiver(
                synchronizationReceiver);
    }

    @Override
    public void onDestroyView() {
        MobileApplicationContext.getInstance().DesabonnerAuxAlarmes(alarmesListener);
        MobileApplicationContext.getInstance().unregisterApplicationModeChanged(modeListener);
        MobileApplicationContext.getInstance().unregisterUpdateListener(updateListener);
        MobileApplicationContext.getInstance().unregisterDemandeRefreshAccueil(refreshListener);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only intents with this exact action reach the synchronization receiver.
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).registerReceiver(synchronizationReceiver,
                new IntentFilter("com.brivazo.synchronization.web.notification"));
    }

    /**
     * Reloads planning for the default profile, refreshes everything, and then calls onResume
     * directly so the pager is rebuilt as on a normal resume.
     */
    @Override
    public void onReactivate() {

        iCountUnlockProfil = 0;
        MobileApplicationContext.getInstance().ChargerPlanning(Profil.getProfilParDefault(
                MobileApplicationContext.getInstance().ListeDesProfils));
        ChargerSurChangementDeProfil();
        onResume();
    }

    /**
     * Uses the activity's fragment manager, not the child one, so the new fragment covers the
     * whole content frame and the back key pops it off the named back-stack entry.
     */
    private void AjouterFragment(Fragment newFrag, String tag) {

        getActivity().getFragmentManager().beginTransaction().add(R.id.content_frame, newFrag)
                .addToBackStack(tag).commit();
    }

    /**
     * Each call replaces the pager adapter; the adapter receives the start date and day, and page
     * 305 is made current and loaded with that day.
     */
    private void initUi(Calendar c, int jourEnCours) {

        mPagerAdapter = new PagerAdapterSlidePlanning(getChildFragmentManager(), c, jourEnCours);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(305);

        PlanningJour p = (PlanningJour) mPagerAdapter.getItem(305);
        p.ChargerJournee(jourEnCours);

    }

    /**
     * Restores the activity header for editing: the title shows the default profile's name, the
     * drawer is unlocked with its standard icon, and the shortcut bar and delete button come back.
     * The mode is then set to ACCUEIL_MODIF and the profile's planning reloaded.
     */
    public void retourSurAccueil() {

        Profil profil = MobileApplicationContext.getInstance().profilParDefault();
        ((MyActivity) getActivity()).setTitle(MobileApplicationContext.getInstance().getString(R.string.app_name) + " [" + profil.getNom() + "]");
        ((MyActivity) getActivity()).rlUtilisateur.setVisibility(View.GONE);
        ((MyActivity) getActivity()).rlAdministrateur.setVisibility(View.VISIBLE);
        ((MyActivity) getActivity()).toggleDrawerButton.setVisibility(View.VISIBLE);
        ((MyActivity) getActivity()).backButton.setVisibility(View.GONE);
        ((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
        ((MyActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        ((MyActivity) getActivity()).toggleDrawerButton.setImageResource(R.drawable.ic_drawer);
        ((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
        ((MyActivity) getActivity()).cmdSupprimer.setVisibility(View.VISIBLE);

        InitialiserControles();
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
        MobileApplicationContext.getInstance().ChargerPlanning(Profil.getProfilParDefault(
                MobileApplicationContext.getInstance().ListeDesProfils));
        ChargerSurChangementDeProfil();
    }

    /**
     * Reloads the current planning page, lets the pager redraw when it exists, and rebuilds the
     * sequence list from scratch, so a drilled-down list returns to its top level.
     */
    public void Refresh() {
        RechargerPlanning();
        if (mPagerAdapter != null)
            mPagerAdapter.notifyDataSetChanged();

        ChargerSequences();
    }

    /**
     * Shows the calendar tab: pager, week row and schedule area visible, synopsis and sequence
     * list hidden, with the tab icons and indicators swapped to match.
     */
    private void sePositionnerCalendrier() {

        mPager.setVisibility(View.VISIBLE);
        linear.setVisibility(View.GONE);
        bd.setVisibility(View.GONE);
        llEmploiDuTemps.setVisibility(View.VISIBLE);
        llSemaine.setVisibility(View.VISIBLE);
        llSeq.setVisibility(View.INVISIBLE);

        imgViewSemaine.setImageResource(R.drawable.calendrierb);
        imgViewSequences.setImageResource(R.drawable.listt);

        selectCalendrier.setVisibility(View.VISIBLE);
        selectSynopte.setVisibility(View.INVISIBLE);
        selectSeq.setVisibility(View.INVISIBLE);

    }

    /**
     * Bound in onCreateView and hidden by both tab switches.
     */
    private LinearLayout bd;

    /**
     * Shows the user layout without changing the application mode: sequence list and menu bar
     * visible, add button hidden.
     */
    private void PasserEnModeUser() {

        lvSequence.setVisibility(View.VISIBLE);
        imgViewSequences.setVisibility(View.VISIBLE);
        rl2.setVisibility(View.VISIBLE);
        cmdAjouterAlerte.setVisibility(View.GONE);
        rlMenuAccueil.setVisibility(View.VISIBLE);

        InitialiserControles();
    }

    /**
     * Works only once ChargerSequences has set a list adapter. The list data is replaced in place
     * with the top-level navigation items, then the current planning page is reloaded for the
     * profile and its displayed day.
     */
    public void RechargerPlanning() {

        AdapterNavigationSeq adapter = ((AdapterNavigationSeq) lvSequence.getAdapter());

        if (adapter != null) {
            adapter.data.clear();
            adapter.data.addAll(new NavSequences(MobileApplicationContext.getInstance().getSequences()).getNavItems());
            adapter.notifyDataSetChanged();

            // Any failure while reloading the page, such as a pager adapter not yet created by
            // initUi, is printed and the list update above still stands.
            try {
                PlanningJour currentPlanningJour = (PlanningJour) mPagerAdapter.getItem(mPager.getCurrentItem());
                mPagerAdapter.ChargerSurChangementProfil(currentPlanningJour);

                currentPlanningJour.ChargerJournee(currentPlanningJour.getNumeroJourEncours());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh adapter over the top-level navigation items of all sequences. Clicks drill
     * down in place: a category replaces the items with its children, a return item puts the
     * parent level back, and a sequence opens at once.
     */
    private void ChargerSequences() {


        AdapterNavigationSeq adapter = new AdapterNavigationSeq(R.layout.item_sequence_nav, new NavSequences(MobileApplicationContext.getInstance().getSequences()).getNavItems());
        LinearLayoutManager llManager = new LinearLayoutManager(MobileApplicationContext.getInstance());
        lvSequence.setLayoutManager(llManager);

        lvSequence.setItemAnimator(new DefaultItemAnimator());
        lvSequence.removeItemDecoration(dividerSequence);
        lvSequence.addItemDecoration(dividerSequence);
        lvSequence.setAdapter(adapter);
        adapter.setOnClick(item -> {
            if (item instanceof NavSequences.NavCategorie) {
                adapter.data.clear();
                adapter.data.addAll(((NavSequences.NavCategorie) item).getItems());
                adapter.notifyDataSetChanged();

            } else {
                if (item instanceof NavSequences.NavSequence) {
                    Sequence selectedSeq = ((NavSequences.NavSequence) item).sequence;

                    try {
                        Calendar ca = Calendar.getInstance();
                        // The current time as "HH:mm" and a new notification id are handed to the
                        // visual event opener, so a tapped sequence runs as if it were due now.
                        String dh = new SimpleDateFormat("HH:mm").format(new Date(ca.getTimeInMillis())).toString();

                        MobileApplicationContext.getInstance().OuvrirEvenementVisuel(MobileApplicationContext.getInstance().generateNotificationId(),
                                dh, selectedSeq, null, null,
                                true, false, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                } else if (item instanceof NavSequences.NavReturn) {

                    adapter.data.clear();
                    adapter.data.addAll(((NavSequences.NavReturn) item).getParent());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Locks the profile controls and switches the shared mode to ACCUEL, then reloads the default
     * profile's planning and restores the user-mode bars.
     */
    public void ChangerModeUtilisateur() {

        text.setEnabled(false);
        chkSon.setEnabled(false);
        chkAlerte.setEnabled(false);

        text.setEnabled(false);

        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEL);
        MobileApplicationContext.getInstance().ChargerPlanning(Profil.getProfilParDefault(
                MobileApplicationContext.getInstance().ListeDesProfils));
        text.setBackgroundColor(0xff49b4fe);
        cmdAjouterAlerte.setVisibility(View.GONE);

        rl2.setVisibility(View.VISIBLE);
        rlMenuAccueil.setVisibility(View.VISIBLE);
        imgViewSequences.setVisibility(View.VISIBLE);
        selectSeq.setVisibility(View.GONE);
        selectSynopte.setVisibility(View.GONE);
    }

    /**
     * Refreshes the controls and then reloads planning and sequences for the newly selected
     * default profile.
     */
    public void ChargerSurChangementDeProfil() {
        InitialiserControles();
        Refresh();

    }

    /**
     * Does nothing when the fragment is not attached. The work goes through runOnUiThread because
     * callers include alarm, update and broadcast listeners; from the UI thread it runs at once.
     */
    public void InitialiserControles() {

        if (isAdded()) {

            getActivity().runOnUiThread(() -> {
                try {

                    // With an empty profile list the widgets are left as they are and only the
                    // planning is reloaded; with no default profile the planning is reloaded and
                    // the rest skipped.
                    if (MobileApplicationContext.getInstance().ListeDesProfils.size() > 0) {

                        Profil profil = MobileApplicationContext.getInstance().profilParDefault();

                        if (profil == null) {
                            RechargerPlanning();
                            return;
                        }

                        chkSon.setChecked(profil.isSonActive());
                        chkAlerte.setChecked(profil.isPlanningActif());
                        text.setText(profil.getNom());

                        if (getActivity() != null) {
                            ((MyActivity) getActivity()).txtVersionSynchro.setText("Sync." + profil.getVersion().toString());
                            ((MyActivity) getActivity()).txtSyncVersionAdm.setText("Sync." + profil.getVersion().toString());
                        }

                        // The QR button is shown only when the profile has a SEQQRCODE parameter
                        // whose value is exactly "1".
                        if (profil.getMesParams().getParams().get("SEQQRCODE") != null &&
                                profil.getMesParams().getParams().get("SEQQRCODE").getValue().equals("1"))
                            cmdQrCode.setVisibility(View.VISIBLE);
                        else
                            cmdQrCode.setVisibility(View.GONE);

                        text.setText(profil.getNom());

                        try {

                            if (profil.isSonActive())
                                chkSon.setChecked(true);
                            else
                                chkSon.setChecked(false);

                            ChargerSequences();

                            // The next-event line depends on the planning flag and the mode: in
                            // ACCUEL with planning on it shows the next occurrence, while in any
                            // other mode or with planning off it shows a disabled notice with a
                            // warning image.
                            if (profil.isPlanningActif()) {
                                chkAlerte.setChecked(true);

                                if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEL) {
                                    Planificateur.Occurence prochainEvt = null;
                                    prochainEvt = MobileApplicationContext.getInstance().get_ProchainEvt();
                                    if (prochainEvt != null) {

                                        // A next event today at 14:30 for sequence X reads "14:30
                                        // - X"; on another day the long weekday name and a space
                                        // come first.
                                        String dh = new SimpleDateFormat("HH:mm").format(((Long) prochainEvt.getDate().getTimeInMillis()));
                                        // The day name is only shown when the next event is not today
                                        txtProchaineEvt.setText(((prochainEvt.getDate().get(Calendar.DAY_OF_YEAR)
                                                == (Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) ? "" : DateI18n.getLongDayOfWeek(prochainEvt.getDate().get(Calendar.DAY_OF_WEEK)) + " ") +
                                                dh + " - " + prochainEvt.getAlerte().getSequence().get_Titre()));

                                        // The sequence image is loaded from its full file path,
                                        // scaled to fill imageView2 and cropped to centre.
                                        String cheminImage = prochainEvt.getAlerte().getSequence().getFullCheminImage();

                                        Picasso.get().load(new File(cheminImage)).fit().centerCrop().into(imageView2);
                                    } else {
                                        txtProchaineEvt.setText(MobileApplicationContext.getInstance().getString(R.string.aucuneAlerteDefnie));

                                        // The placeholder is fitted to the view's width and
                                        // height once it is laid out.
                                        Picasso.get().load(R.drawable.warning128).fit().centerCrop().into(imageView2);
                                    }
                                } else {
                                    txtProchaineEvt.setText(MobileApplicationContext.getInstance().getString(R.string.ModeAdministrateur) + "\n" +
                                            MobileApplicationContext.getInstance().getString(R.string.alertesDesactivees));

                                    Picasso.get().load(R.drawable.warning128).into(imageView2);
                                }
                            } else {
                                chkAlerte.setChecked(false);

                                if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEL) {
                                    txtProchaineEvt.setText(MobileApplicationContext.getInstance().getString(R.string.alertesDesactivees));
                                    Picasso.get().load(R.drawable.warning128).into(imageView2);
                                } else {
                                    txtProchaineEvt.setText(MobileApplicationContext.getInstance().getString(R.string.ModeAdministrateur) + "\n" +
                                            MobileApplicationContext.getInstance().getString(R.string.alertesDesactivees));

                                    Picasso.get().load(R.drawable.warning128).into(imageView2);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }

                    RechargerPlanning();
                } catch (Exception e) {
                    // Errors while refreshing the controls are ignored
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            switch (requestCode) {


                case CREATION_SEQUENCE:

                    try {
                        // Cancelled and created outcomes both return the mode to ACCUEIL_MODIF,
                        // and only a created sequence reloads the lists; any other result code
                        // leaves everything as is.
                        if (resultCode == RESULT_CANCELED) {
                            Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.AnnulationCreationSequence), Toast.LENGTH_LONG).show();
                            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                        }

                        if (resultCode == SEQUENCE_CREEE_OK) {


                            Refresh();
                            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                        }
                    } catch (Exception ex3) {
                        Toast.makeText(getActivity(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null) {

                        if (scanResult.getContents() != null) {
                            try {

                                // Scanned text must be a JSON object. When it has a "seq" key, the
                                // first sequence whose title equals that value is opened now; when
                                // no title matches, nothing is shown. Text without the key, or
                                // text that is not JSON, shows the unrecognised-format toast.
                                JSONObject o = new JSONObject(scanResult.getContents());
                                if (o.has("seq")) {
                                    for (Sequence seq : MobileApplicationContext.getInstance().getSequences().values()) {

                                        if (o.getString("seq").equals(seq.get_Titre())) {
                                            Calendar ca = Calendar.getInstance();
                                            String dh = new SimpleDateFormat("HH:mm").format(new Date(ca.getTimeInMillis()));
                                            MobileApplicationContext.getInstance().OuvrirEvenementVisuel(MobileApplicationContext.getInstance().generateNotificationId(),
                                                    dh, seq, null, null,
                                                    true, false, true);

                                            break;
                                        }
                                    }

                                    return;
                                }

                                Toast.makeText(getActivity(), R.string.FormaNonReconnu, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                Toast.makeText(getActivity(), R.string.FormaNonReconnu, Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } else
                            Toast.makeText(getActivity(), R.string.Annule, Toast.LENGTH_SHORT).show();

                    }
            }
        } catch (Exception ex) {
            // Other failures are logged; the toast appears only if logging itself throws.
            try {
                Log.e("Accueil", "onActivityResult: ", ex);
            } catch (Exception ex2) {
                Toast.makeText(getActivity(), MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();

            }

        }
    }

    /**
     * Unlocks the profile controls and shows the editing layout on the calendar tab. The mode
     * becomes ACCUEIL_MODIF except while adding a profile or in one of the listed wizard steps, so
     * a wizard in progress keeps its step.
     */
    public void activerModeAdministrateur() {

        text.setEnabled(true);
        chkSon.setEnabled(true);
        chkAlerte.setEnabled(true);

        if (MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.AJOUTER_PROFIL &&
                MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.WIZARD_SEQ_000 &&
                MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.WIZARD_SEQ_001 &&
                MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.WIZARD_SEQ_002 &&
                MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.WIZARD_SEQ_003 &&
                MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.WIZARD_SEQ_010 &&
                MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.WIZARD_SEQ_011 &&
                MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.WIZARD_SEQ_012
                )

            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);

        text.setBackgroundColor(0xff7fdeff);
        lvSequence.setVisibility(View.GONE);
        imgViewSequences.setVisibility(View.INVISIBLE);

        rl2.setVisibility(View.GONE);
        cmdAjouterAlerte.setVisibility(View.VISIBLE);
        rlMenuAccueil.setVisibility(View.GONE);
        sePositionnerCalendrier();
    }

    /**
     * Reset to 0 in onReactivate.
     */
    private int iCountUnlockProfil = 0;

    // Private Classes
    private class SynchronizationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("status")) {
                switch (intent.getIntExtra("status", -1)) {

                    case 999:
                        ChangerModeUtilisateur();

                        break;

                    case 111:
                        InitialiserControles();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reloads planning and sequences when the intent's Action extra equals "Refresh".
     */
    private class RafraichissementAcceuil extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getStringExtra("Action").equals("Refresh"))
                Refresh();
        }

    }

}
