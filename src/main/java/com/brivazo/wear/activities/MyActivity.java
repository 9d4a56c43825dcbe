/*
 * Runs the app's main screen. A single content frame swaps fragments (home, sequence list, profile
 * wizard, settings, info), while a left drawer and two shortcut bars follow an application mode
 * held by MobileApplicationContext. Mode changes reported by the context's listener, and every
 * back-stack change, go through modifierRenduParRapportAuMode, which reshapes the toolbar and
 * rebinds the delete button for that mode. Admin editing is unlocked by a lock-pattern dialog and,
 * for server-linked profiles, by an asynchronous token request; locking hands the token back or
 * pushes pending changes, and an inactivity timer locks on its own. onCreate must run first
 * because it binds every view, and setSurMettreAJourAccueil must be called before mode switches,
 * since several methods call that listener without checking it; NFC tags and a watch-sync extra
 * arrive through onNewIntent.
 */
package com.brivazo.wear.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.JsonAlerteCodec;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.common.synchronization.bluetooth2.BluetoothServiceServeur;
import com.brivazo.common.synchronization.web.SynchronizeProcess;
import com.brivazo.common.systeme.SystemAlarmManager;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.common.utils.OneTimeItemClickEventFilter;
import com.brivazo.common.widgets.WidgetPictoTime;
import com.brivazo.common.widgets.WidgetPictoTimex4;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.drawer.DrawerItem;
import com.brivazo.wear.drawer.DrawerItemAdapter;
import com.brivazo.wear.drawer.DrawerItemAdapterUser;
import com.brivazo.wear.fragments.Accueil;
import com.brivazo.wear.fragments.DetailSequence;
import com.brivazo.wear.fragments.Dialog.MenuInfos;
import com.brivazo.wear.fragments.InfoApplication;
import com.brivazo.wear.fragments.ListeBackup;
import com.brivazo.wear.fragments.ListeSequences;
import com.brivazo.wear.fragments.ParamProfil.ParametrageAvance;
import com.brivazo.wear.fragments.Pattern.ConfirmPatternFragment;
import com.brivazo.wear.fragments.Pattern.SetPatternFragment;
import com.brivazo.wear.fragments.StepperEditeurAlarme;
import com.brivazo.wear.fragments.StepperProfil.CreationProfil;
import com.brivazo.wear.fragments.StepperSequence.CreationSequence;
import com.brivazo.wear.fragments.WatchSynchronizationDialog;
import com.brivazo.wear.fragments.WebSynchronizationDialog;
import com.brivazo.wear.services.GetAdminMode;
import com.brivazo.wear.services.GetData;
import com.brivazo.wear.services.GetUserMode;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.widget.listeseq.ListSeqWidgetProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Use : Activité principale
 * </p>
 */
public class MyActivity extends FragmentActivity implements MobileApplicationContext.ApplicationModeChangedListener, MobileApplicationContext.UpdateListener {
    /**
     * Instance logger used only to trace entry to and exit from onCreate at trace level.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(MyActivity.class);

    public static final int DRAWER_REGROUPEMENT = 1;
    private static final String TAG = "MyActivity";

    /**
     * IDs for the user-mode drawer. The values 2 and 3 also appear among the admin drawer IDs, but
     * each list has its own click handler, so the shared numbers are never compared across lists.
     */
    public static final int DRAWER_USER_TIMER = 1;
    public static final int DRAWER_USER_ADMIN = 2;
    public static final int DRAWER_USER_SYSTEME_INFO = 3;

    /**
     * IDs for the admin drawer, built by ChargerMenu and matched in drawerList's click switch;
     * DrawerItem.getId() returns one of these for each entry.
     */
    public static final int DRAWER_AJOUTER_PROFIL = 2;
    public static final int DRAWER_SUPPRIMER_PROFIL = 3;
    public static final int DRAWER_SAUVEGARDER = 4;
    public static final int DRAWER_RESTAURER = 5;
    public static final int DRAWER_INFORMATIONS = 6;
    public static final int DRAWER_AFFICHER_PROFIL = 8;
    public static final int DRAWER_LISTE_SEQUENCE = 10;
    public static final int DRAWER_CHANGEMENT_MOT_DE_PASSE_ADMIN = 11;
    public static final int DRAWER_SYSTEME = 28;
    /**
     * True while the drawer is fully closed; onDrawerOpened and onDrawerClosed keep it current,
     * and the drag handler rebuilds the menu only when a drag starts from the closed state.
     */
    boolean closed = true;

    public ImageButton backButton;
    public ImageButton cmdSetting;
    public ImageButton cmdTimerR;
    public ImageButton cmdDrawer;
    public ImageButton cmdListeSequence;
    private Button cmdSynchroniser;
    private Button cmdQuitter;
    public ImageButton cmdHome;
    public ImageButton cmdParametrage;
    public ImageButton cmdSupprimer;
    public ImageButton cmdAnnuler;
    public ImageButton cmdVerrouiller;
    public TextView txtVersionSynchro;
    public LinearLayout rlRaccourcis;
    public LinearLayout rlRaccourcisUsers;
    public ImageView imgProfil;
    private TextView txbProfil;
    public CardView imgLogo;
    public CardView imgLogoZ;
    public TextView txtSyncVersionAdm;
    public RelativeLayout rlUtilisateur;
    public RelativeLayout rlAdministrateur;

    /**
     * The application object cast to MobileApplicationContext and assigned in onCreate; the class
     * also reaches the context through MobileApplicationContext.getInstance(), and both are used
     * side by side.
     */
    private MobileApplicationContext mCtxt = null;

    /**
     * Full-screen "please wait" overlay. Its visibility is the only wait state: isWaitingCursor
     * reads it and onBackPressed ignores the back key while it is visible.
     */
    private RelativeLayout PleaseWait;
    private RelativeLayout menuGauche;
    private TextView txtWaitTitle;
    private TextView txtWaitInfo;
    private FrameLayout content;
    private ListView drawerList;
    private ListView left_drawer_user;

    private ProgressBar waitCursor;
    public ImageButton toggleDrawerButton;
    public DrawerLayout drawer;
    private TextView txtProfil;

    private CheckBox chk_choix_profil;
    private TextView title_text;

    /**
     * Current admin drawer entries; rebuilt from ChargerMenu and wrapped in a new
     * DrawerItemAdapter every time the menu is refreshed, rather than updating the old adapter.
     */
    DrawerItem[] drawerItems;
    private DrawerItemAdapter drawerItemAdapter;

    private Handler mHandler;

    private boolean mResolvingError = false;
    /**
     * Number of taps on the profile image since the last reset; reaching 7 clears the admin
     * pattern and restarts the count.
     */
    private int iCountUnlockProfil = 0;
    // Registered in onCreate, unregistered in onDestroy
    private MobileApplicationContext.DemandeSablierListener sablierListener;
    /**
     * Kept in fields so onDestroy can unregister the exact objects registered in onCreate;
     * onResume and onPause separately register and unregister the activity itself as a mode
     * listener through applicationModeChanged.
     */
    private MobileApplicationContext.ApplicationModeChangedListener rendreModeListener;
    public static final long DISCONNECT_TIMEOUT = 300000; // 5 min = 5 * 60 * 1000 ms
    /**
     * Runs after DISCONNECT_TIMEOUT with no user interaction (see resetDisconnectTimer). It locks
     * the session only when a default profile with a non-null Guid exists and the app is not
     * already in the user home mode ACCUEL.
     */
    private Runnable disconnectCallback = () -> {
        if (MobileApplicationContext.getInstance().profilParDefault() != null &&
            MobileApplicationContext.getInstance().profilParDefault().Guid() != null) {
            // Leaving ACCUEL alone means the timer has no effect on the plain user home screen; it
            // only pulls admin or sub-screens back to the locked state.
            if (MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.ACCUEL) {
                Log.d(TAG, "run: déconnexion");
                CloseMySession();
            }
        }
    };

    /** Gestion des listeners **/

    public MettreAJourAccueilListener surMettreAJourAccueilListener;

    /**
     * Receives the home-screen callbacks. DemanderChangementDeMode, VerrouillerInterface,
     * onBackPressed and retourModeUtilisateur call the listener without a null check, so it must
     * be set before those paths run; CloseMySession and traiterFinChargementProfil check it first.
     */
    public void setSurMettreAJourAccueil(MettreAJourAccueilListener listener){
        this.surMettreAJourAccueilListener = listener;
    }

    /**
     * Callbacks the activity sends to the home screen as the session moves between user mode,
     * admin editing and profile changes, so the home content can redraw itself to match.
     */
    public interface MettreAJourAccueilListener {
        void surActiverModeAdministrateur();
        void surPasserEnModeUser();
        void surVerrouillageAjout();
        void surInitialiserControles();
        void surChargerSurChangementDeProfil();
        void surChangerModeUtilisateur();
        void surRetourSurAccueil();
        void surDemandeDeCreationMotDePasseAdmin();
    }

    /**
     * Writes to the custom title_text view, not the window title. Because it takes a String, calls
     * with a String pick this overload over Activity.setTitle(CharSequence). The null guard covers
     * calls made before onCreate has found title_text.
     */
    public void setTitle(String path) {
        if (title_text != null) {
            title_text.setText(path);
        }
    }

    /**
     * Shows the overlay with a title and message and forces the progress bar visible. It touches
     * views, so background callbacks reach it through mHandler.post.
     */
    public void showWaitCursor(String titre, String message) {
        PleaseWait.setVisibility(RelativeLayout.VISIBLE);
        txtWaitTitle.setText(titre);
        txtWaitInfo.setText(message);
        waitCursor.setVisibility(View.VISIBLE);
    }

    /**
     * Only the overlay is hidden; the progress bar keeps whatever visibility it had, so the next
     * showWaitCursor still shows it.
     */
    public void hideWaitCursor() {
        PleaseWait.setVisibility(RelativeLayout.GONE);
    }

    public boolean isWaitingCursor() {
        return PleaseWait.getVisibility() == RelativeLayout.VISIBLE;
    }

    /**
     * Handler created with the activity on the main thread, so the delayed disconnectCallback runs
     * on the UI thread; it only schedules and cancels that callback and ignores messages.
     */
    private Handler disconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is called only near the end of this method, after every view is bound and
        // every listener registered; the launch intent is then replayed through onNewIntent.
        LOGGER.trace("Enter onCreate " + this);

        setContentView(R.layout.main);

        mHandler = new Handler();
        // Application object cast to the app's context class; later calls to mCtxt rely on this
        // cast.
        mCtxt = (MobileApplicationContext) MyActivity.this.getApplicationContext();

        content = (FrameLayout) findViewById(R.id.content_frame);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        left_drawer_user = (ListView) findViewById(R.id.left_drawer_user);
        menuGauche = findViewById(R.id.menuGauche);

        chk_choix_profil = (CheckBox) findViewById(R.id.chk_choix_profil);

        txtProfil = (TextView) findViewById(R.id.txtProfil);
        txbProfil = (TextView) findViewById(R.id.txbProfil);

        rlRaccourcis = findViewById(R.id.rlRaccourcis);
        rlRaccourcisUsers = findViewById(R.id.rlRaccourcisUsers);

        cmdQuitter = findViewById(R.id.cmdQuitter);
        imgProfil = findViewById(R.id.imageView4);
        imgLogo = findViewById(R.id.imgLogo);
        imgLogoZ = findViewById(R.id.imgLogoZ);
        PleaseWait = findViewById(R.id.PleaseWait);
        txtWaitTitle = findViewById(R.id.txtWaitTitle);
        txtWaitInfo = findViewById(R.id.txtWaitInfo);
        rlUtilisateur = findViewById(R.id.rlUtilisateur);
        rlAdministrateur = findViewById(R.id.rlAdministrateur);
        // Starts in user layout: the user panel is shown and the admin panel hidden until an admin
        // unlock flips them.
        rlUtilisateur.setVisibility(View.VISIBLE);
        rlAdministrateur.setVisibility(View.GONE);

        // Registers for update events; onResume re-registers only in ACCUEL,
        // applicationModeChanged adds or removes it as the mode changes, and onStop removes it.
        MobileApplicationContext.getInstance().registerUpdateListener(this);

        // Informations actuelles de version de synchronisation
        txtVersionSynchro = findViewById(R.id.txVersionSynchro);
        txtSyncVersionAdm = findViewById(R.id.txtSyncVersionAdm);

        ImageButton cmdSynchroniserTest = findViewById(R.id.cmdSynchroniserTest);
        // Watch sync button. It returns to home (which sets ACCUEIL_MODIF), bumps the data version
        // if data changed, pushes changes for server-linked profiles, then starts the Bluetooth
        // server service with the watch name and opens the Bluetooth sync dialog. Without a
        // default profile the click does nothing; without a watch name only a toast appears.
        cmdSynchroniserTest.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            Profil prof = mCtxt.profilParDefault();
            if (prof != null) {
                if (prof.getMontre() != null && !prof.getMontre().isEmpty()) {
                    revenirSurAccueil();
                    Profil prf = MobileApplicationContext.getInstance().profilParDefault();
                    // The first query passes false and a second call passes true before the
                    // version is raised by one, for example from version 7 to 8.
                    if ((MobileApplicationContext.getInstance().isDataChanged(false))) {
                        MobileApplicationContext.getInstance().isDataChanged(true);
                        MobileApplicationContext.getInstance().setVersion(MobileApplicationContext.getInstance().getVersion() + 1);
                        // Only profiles with a positive server profile ID are pushed, and
                        // versionForcer is true so EnvoyerModifications runs even without further
                        // changes.
                        if (prf.getIDProfilSynchro() != null && prf.getIDProfilSynchro() > 0) {
                            EnvoyerModifications(prf, true, true);
                        }
                    }
                    // Three outcomes: no Bluetooth hardware gives a toast, an enabled adapter
                    // starts the sync, and a disabled adapter gives a different toast without
                    // starting anything.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        Toast.makeText(MyActivity.this, MobileApplicationContext.getInstance().getString(R.string.BluetoothInexistant), Toast.LENGTH_LONG).show();
                    } else if (bluetoothAdapter.isEnabled()) {
                        // The service receives an "Action" extra of "Start" and the default
                        // profile's watch name under "WatchName".
                        Intent intentService = new Intent(MyActivity.this, BluetoothServiceServeur.class);
                        intentService.putExtra("Action", "Start");
                        intentService.putExtra("WatchName", MobileApplicationContext.getInstance().profilParDefault().getMontre());
                        MyActivity.this.startService(intentService);
                        SynchroBluetooth synchroBluetooth = new SynchroBluetooth(MyActivity.this);
                        synchroBluetooth.show();
                        // The version labels are updated only when the profile's version is
                        // non-null, since Integer.toString would need an unboxed value.
                        if (prf.getVersion() != null) {
                            txtVersionSynchro.setText("Sync." + Integer.toString(prf.getVersion()));
                            txtSyncVersionAdm.setText("Sync." + Integer.toString(prf.getVersion()));
                        }
                    } else {
                        Toast.makeText(MyActivity.this, MobileApplicationContext.getInstance().getString(R.string.BlueToothInactif), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mCtxt, mCtxt.getText(R.string.AucuneMontreAssociee), Toast.LENGTH_SHORT).show();

                }
            }

        }));

        // Plusieurs clics sur l'image du profil réinitialisent le mot de passe administrateur
        ((ImageView) findViewById(R.id.imgProfil)).setOnClickListener(v -> {
            // Tap trace: taps 1 to 4 do nothing, tap 5 shows a "two more" toast, tap 6 does
            // nothing, tap 7 clears the admin pattern, starts the creation prompt and resets the
            // count to 0. This view is R.id.imgProfil, not the imgProfil field, which is bound to
            // R.id.imageView4.
            iCountUnlockProfil++;
            if (iCountUnlockProfil == 5) {
                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.Encore2fois), Toast.LENGTH_SHORT).show();
            } else if (iCountUnlockProfil == 7) {
                MobileApplicationContext.getInstance().getAppInfo().setMotDePasseAdmin(null);
                DemandeDeCreationMotDePasseAdmin();

                iCountUnlockProfil = 0;
            }
        });

        // The first menu omits the profile list; the checkbox or a drawer drag rebuilds it with
        // profiles when needed.
        List<DrawerItem> tmp = ChargerMenu(false);

        drawerItems = tmp.toArray(new DrawerItem[tmp.size()]);

        // The user drawer has three fixed entries, in this order: switch to admin, timer, system
        // information. Unlike the admin menu, it is built once and never rebuilt.
        List<DrawerItem> tmpUtilisateur = new ArrayList<>();

        tmpUtilisateur.add(new DrawerItem(DRAWER_USER_ADMIN, MobileApplicationContext.getInstance().getString(R.string.Parametrer), null, false, R.drawable.setting128sb, ContextCompat.getColor(mCtxt, R.color.background)));
        tmpUtilisateur.add(new DrawerItem(DRAWER_USER_TIMER, MobileApplicationContext.getInstance().getString(R.string.Timer), null, false, R.drawable.timerb48, ContextCompat.getColor(mCtxt, R.color.background)));
        tmpUtilisateur.add(new DrawerItem(DRAWER_USER_SYSTEME_INFO, MobileApplicationContext.getInstance().getString(R.string.InformationSysteme), null, false, R.drawable.gear, ContextCompat.getColor(mCtxt, R.color.background)));
        left_drawer_user.setAdapter(new DrawerItemAdapterUser(MobileApplicationContext.getInstance(), tmpUtilisateur));

        // User drawer clicks go through OneTimeItemClickEventFilter; the selected row is checked
        // and scrolled to before its action runs.
        left_drawer_user.setOnItemClickListener((OneTimeItemClickEventFilter.with((parent, view, position, id) -> {
            Object itemAtPosition = parent.getItemAtPosition(position);
            if(itemAtPosition instanceof DrawerItem) {
                DrawerItem drawerItem = (DrawerItem) itemAtPosition;
                left_drawer_user.setItemChecked(position, true);
                left_drawer_user.setSelection(position);

                switch (drawerItem.getId()) {
                    case DRAWER_USER_TIMER: { DemandeTimer(); }
                    break;
                    case DRAWER_USER_ADMIN: { DemanderChangementDeMode(); }
                    break;
                    case DRAWER_USER_SYSTEME_INFO: {

                        // The drawer is closed before the system-info dialog is shown so the
                        // dialog is not drawn over an open drawer.
                        drawer.closeDrawer(menuGauche);
                        MenuInfos dialog = new MenuInfos();
                        //Show Dialog
                        dialog.setCancelable(true);
                        dialog.show(MyActivity.this.getFragmentManager(), "INFO_SYSTEME");

                    }
                    break;
                }
            }

        })));

        // Toggling the checkbox rebuilds the admin menu with or without the profile list and
        // installs a new adapter.
        chk_choix_profil.setOnCheckedChangeListener((compoundButton, b) -> {
            List<DrawerItem> tmp1 = ChargerMenu(b);
            drawerItems = tmp1.toArray(new DrawerItem[tmp1.size()]);

            drawerItemAdapter = new DrawerItemAdapter(this, drawerItems);
            drawerList.setAdapter(drawerItemAdapter);
        });

        // Tapping the profile name or the drawer image flips the same checkbox, so both act as a
        // "show profiles" switch.
        txtProfil.setOnClickListener(view -> chk_choix_profil.setChecked(!chk_choix_profil.isChecked()));
        imgProfil.setOnClickListener(view -> chk_choix_profil.setChecked(!chk_choix_profil.isChecked()));

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide( View arg0, float arg1 ) {}

            @Override
            public void onDrawerStateChanged( int arg0 ) {

                // The menu is rebuilt when a swipe starts from the closed state, so a drawer
                // opened by gesture shows current profiles; OuvrirTirroir does the same for button
                // opening.
                if ( arg0 == DrawerLayout.STATE_DRAGGING && closed ) {

                    List<DrawerItem> tmp1 = ChargerMenu(chk_choix_profil.isChecked());
                    drawerItems = tmp1.toArray(new DrawerItem[tmp1.size()]);

                    drawerItemAdapter = new DrawerItemAdapter(MyActivity.this, drawerItems);
                    drawerList.setAdapter(drawerItemAdapter);

                }
            }

            @Override
            public void onDrawerOpened( View arg0 ){
                closed = false;
            }

            @Override
            public void onDrawerClosed( View arg0 ) {
                closed = true;
            }
        } );

        toggleDrawerButton = (ImageButton) findViewById(R.id.toggleDrawerButton);
        cmdAnnuler = (ImageButton) findViewById(R.id.cmdAnnuler);
        backButton = (ImageButton) findViewById(R.id.backButton);
        cmdSupprimer = (ImageButton) findViewById(R.id.cmdSupprimer);

        // The toggle opens the drawer and the back arrow runs the same logic as the hardware back
        // key.
        toggleDrawerButton.setOnClickListener(view -> OuvrirTirroir());
        backButton.setOnClickListener(view -> onBackPressed());

        drawerItemAdapter = new DrawerItemAdapter(this, drawerItems);
        drawerList.setAdapter(drawerItemAdapter);

        // Admin drawer clicks are not wrapped in a one-time click filter, unlike the user drawer.
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            Object itemAtPosition = parent.getItemAtPosition(position);
            if(itemAtPosition instanceof DrawerItem) {
                DrawerItem drawerItem = (DrawerItem) itemAtPosition;
                drawerList.setItemChecked(position, true);
                drawerList.setSelection(position);

                switch (drawerItem.getId()) {
                    case DRAWER_AJOUTER_PROFIL : {
                        AjouterUnProfilParStepper(false);
                        drawer.closeDrawer(menuGauche);
                        chk_choix_profil.setChecked(false);
                    }
                    break;
                    case DRAWER_AFFICHER_PROFIL: {
                        // Profiles are compared by reference, so clicking the entry that is
                        // already the default loads nothing.
                        if (mCtxt.profilParDefault() != drawerItem.getProfil()) {
                            ChargerProfil(drawerItem.getProfil());
                        }
                    }
                    break;
                    // The save/restore entry only shows a demo toast; no backup screen is opened.
                    case DRAWER_RESTAURER: {
                        Toast.makeText(MyActivity.this, mCtxt.getString(R.string.DemoAccesSauvegarde), Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case DRAWER_SYSTEME: {
                        drawer.closeDrawer(menuGauche);
                        MenuInfos dialog = new MenuInfos();
                        //Show Dialog
                        dialog.setCancelable(true);
                        dialog.show(MyActivity.this.getFragmentManager(), "INFO_SYSTEME");
                    }
                    break;
                    case DRAWER_INFORMATIONS: {
                        // The drawer is locked shut while the info screen is shown, and the mode
                        // is set after the fragment is added so the mode listener sees the new
                        // screen.
                        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        drawer.closeDrawer(menuGauche);
                        chk_choix_profil.setChecked(false);
                        AjouterFragment(new InfoApplication(), "INFO");
                        mCtxt.setMode(MobileApplicationContext.eMode.INFORMATION);
                    }
                    break;
                    case DRAWER_CHANGEMENT_MOT_DE_PASSE_ADMIN: {
                        // The mode is set before the dialog opens; cancelling the pattern dialog
                        // later sets ACCUEIL_MODIF.
                        mCtxt.setMode(MobileApplicationContext.eMode.CHANGEMENT_PASSWORD);
                        ChangerMotDePasse();
                    }
                    break;
                    case DRAWER_LISTE_SEQUENCE: {
                        AjouterFragment(new ListeSequences(), "SEQUENCES");
                        toggleDrawerButton.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        drawer.closeDrawer(menuGauche);
                        chk_choix_profil.setChecked(false);
                    }
                    break;
                }
                // Every admin selection ends by collapsing the profile list and closing the
                // drawer, whatever the case did.
                chk_choix_profil.setChecked(false);
                drawer.closeDrawer(menuGauche);
            }
        });

        title_text = (TextView) findViewById(R.id.title_text);

        // Start-up routing: with profiles, the title shows the default profile, INIT or ACCUEL
        // opens home, and LISTE_SEQUENCE reopens the list; with no profile, the first-profile
        // wizard starts unless the mode is already AJOUTER_PROFIL.
        if (mCtxt.ListeDesProfils.size() > 0) {
            Profil prf = mCtxt.profilParDefault();

            try {
                txtProfil.setText(prf.getNom());
                txbProfil.setText(prf.getNom());
            } catch (Exception e) {
            }
            title_text.setText(getString(R.string.app_name) + " [" + prf.getNom() + "]");

            if ((MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.INIT) || (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEL)) {

                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEL);

                // A home fragment that already exists under the tag "ACCUEIL" is shown again
                // rather than replaced; otherwise a new one becomes the root without a back-stack
                // entry.
                Fragment fragment = getFragmentManager().findFragmentByTag("ACCUEIL");

                if (fragment != null) {
                    getFragmentManager().beginTransaction()
                            .show(fragment)
                            .commit();
                } else { changeRoot(new Accueil(), "ACCUEIL"); }


                // Applies the ACCUEL layout right away instead of waiting for a mode-change event.
                modifierRenduParRapportAuMode(MobileApplicationContext.getInstance().getMode());
            } else if ((MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.LISTE_SEQUENCE)) {
                Fragment oFragLst = getFragmentManager().findFragmentByTag("SEQUENCES");

                if (oFragLst != null) {
                    getFragmentManager().beginTransaction()
                            .show(oFragLst)
                            .commit();
                } else { AjouterFragment(new ListeSequences(), "SEQUENCES"); }
            }
        } else if (MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.AJOUTER_PROFIL) {
            //--- Aucun profil, il faut créer un premier profil
            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.AJOUTER_PROFIL);
            // Passing true sets the "FirstProfil" argument for the wizard; the mode is already
            // AJOUTER_PROFIL, which also keeps onPause from unregistering anything.
            AjouterUnProfilParStepper(true);
        }

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        waitCursor = (ProgressBar) findViewById(R.id.wait);
        // The progress bar inside the overlay is made visible, but the overlay itself keeps the
        // visibility it has in the layout until showWaitCursor or hideWaitCursor changes it.
        waitCursor.setVisibility(View.VISIBLE);

        cmdListeSequence = (ImageButton) findViewById(R.id.cmdListeSequence);

        cmdListeSequence.setOnClickListener(view -> {
            // The mode check keeps repeated taps from stacking another sequence-list fragment
            // while the list is already shown.
            if (mCtxt.getMode() != MobileApplicationContext.eMode.LISTE_SEQUENCE) {
                mCtxt.setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE);
                AjouterFragment(new ListeSequences(), "SEQUENCES");
                toggleDrawerButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawer.closeDrawer(menuGauche);
                chk_choix_profil.setChecked(false);
            }
        });

        cmdParametrage = (ImageButton) findViewById(R.id.cmdParametrage);

        cmdParametrage.setOnClickListener(view -> {
            // The advanced-settings screen opens only once per visit; the mode is set after the
            // fragment is added and the drawer is locked.
            if (mCtxt.getMode() != MobileApplicationContext.eMode.PARAM_AVANCE) {
                AjouterFragment(new ParametrageAvance(), "PARAMSYNOPTE");
                toggleDrawerButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawer.closeDrawer(menuGauche);
                chk_choix_profil.setChecked(false);

                mCtxt.setMode(MobileApplicationContext.eMode.PARAM_AVANCE);
            }
        });

        cmdHome = (ImageButton) findViewById(R.id.cmdHome);
        cmdHome.setOnClickListener(view -> revenirSurAccueil());

        cmdVerrouiller = (ImageButton) findViewById(R.id.cmdVerrouiller);
        // The lock button runs the same session close as the inactivity timer.
        cmdVerrouiller.setOnClickListener(OneTimeClickEventFilter.with(view -> CloseMySession()));

        cmdDrawer = (ImageButton) findViewById(R.id.cmdDrawer);
        cmdDrawer.setOnClickListener(OneTimeClickEventFilter.with(view -> OuvrirTirroir()));

        cmdSetting = (ImageButton) findViewById(R.id.cmdSetting);
        cmdSetting.setOnClickListener(OneTimeClickEventFilter.with(view -> DemanderChangementDeMode()));

        cmdTimerR = (ImageButton) findViewById(R.id.cmdTimerR);
        cmdTimerR.setOnClickListener(OneTimeClickEventFilter.with(view -> DemandeTimer()));

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Devices without NFC skip all NFC setup, and onResume and onPause test mNfcAdapter before
        // using the fields set here.
        if (mNfcAdapter!=null) {
            // The PendingIntent reopens this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag
            // read while it is on top arrives in onNewIntent rather than creating a new instance.
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            // One NDEF filter accepting any MIME type; if addDataType throws, mIntentFilters stays
            // null and the error is only logged.
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*");
                mIntentFilters = new IntentFilter[] { ndef };
            } catch (Exception e) {
                Log.e("TagDispatch", e.toString());
            }

            // The tech list names NfcF only; with foreground dispatch, tags are matched against
            // these filters and tech lists.
            mNFCTechLists = new String[][] { new String[] { NfcF.class.getName() } };
        }

        // Lets other components show or hide this activity's overlay through the context; the
        // listener is kept so onDestroy can remove it.
        MobileApplicationContext.getInstance().registerWaitCursorChanged(sablierListener = new MobileApplicationContext.DemandeSablierListener() {
            @Override
            public void HideWaitCursor() {
                hideWaitCursor();
            }

            @Override
            public void ShowWaitCursor(String Title, String addText) {
                showWaitCursor(Title, addText);
            }
        });

        // Each mode change reported by the context re-renders the toolbar for the new mode; the
        // old mode is ignored.
        MobileApplicationContext.getInstance().registerApplicationModeChanged(rendreModeListener = (oldMode, newMode) -> modifierRenduParRapportAuMode(newMode));

        // Called late, after every view and listener is in place.
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        modifierRenduParRapportAuMode(MobileApplicationContext.getInstance().getMode());

        // After any push or pop of the back stack, the current mode is re-rendered so the toolbar
        // matches the visible fragment.
        FragmentManager.OnBackStackChangedListener listener = () -> {
            MobileApplicationContext.eMode mode;
            mode = MobileApplicationContext.getInstance().getMode();
            modifierRenduParRapportAuMode(mode);
        };
        getFragmentManager().addOnBackStackChangedListener(listener);
        LOGGER.trace("Exit onCreate " + this);
    }

    /**
     * Fermer la session de l'utilisateur
     */
    private void CloseMySession() {

        // Does nothing until the home-screen listener is set. Order: return to home, show the
        // overlay, stop and restart alarms and hand back or push admin state, switch to the user
        // shortcuts and panel, post the presence notification, hide the overlay.
        if (this.surMettreAJourAccueilListener != null) {
            revenirSurAccueil();
            showWaitCursor(getString(R.string.Patientez), getString(R.string.AnalyseProfil));
            VerrouillerInterface();
            VerrouillerRaccourcis(true);
            this.surMettreAJourAccueilListener.surPasserEnModeUser();
            rlUtilisateur.setVisibility(View.VISIBLE);
            rlAdministrateur.setVisibility(View.GONE);

            MobileApplicationContext.getInstance().CreerNotificationPresenceBrivaZo(true);
            hideWaitCursor();

            // The inactivity timer is stopped once locked; resetDisconnectTimer starts it again on
            // the next interaction or resume.
            stopDisconnectTimer();
        }
    }

    private void DemandeTimer() {
        drawer.closeDrawer(menuGauche);
        try {
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added;
            // Android requires that flag when an activity is started from outside an activity
            // context.
            Intent iTimer = new Intent(mCtxt, ActivityTimer.class);
            iTimer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The timer screen always receives 1 under "minutes"; any exception when starting it
            // is printed and swallowed.
            int minutes = 1;
            iTimer.putExtra("minutes", minutes);

            mCtxt.startActivity(iTimer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Modification du rendu rapport au mode dans lequel se situe l'application actuellement
     *
     * @param mode : Mode en question
     */
    private void modifierRenduParRapportAuMode(MobileApplicationContext.eMode mode) {
        // Each case sets only the views it names, so anything not set keeps its state from the
        // previous mode. Modes without a case, such as INIT, LISTE_SEQUENCE_SUPPRIMER or
        // ACCUEIL_VERROU_ADMIN, change nothing. The delete button's listener is rebound per mode,
        // so its action depends on the last mode rendered.
        switch (mode) {
            case RESTAURER: {
                // Restore mode hides the drawer toggle, locks the drawer and leaves back enabled
                // so the restore dialog can be left.
                toggleDrawerButton.setVisibility(View.GONE);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawer.closeDrawer(menuGauche);
                backButton.setVisibility(View.VISIBLE);
                //--- Le back se retrouve au niveau de la boite de dialogue de restauration
                backButton.setEnabled(true);
                cmdSupprimer.setVisibility(View.GONE);
            }
            break;
            case INFORMATION: {
                backButton.setEnabled(true);
                toggleDrawerButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                cmdSupprimer.setVisibility(View.GONE);
            }
            break;
            case PARAM_AVANCE: {
                backButton.setEnabled(true);
                toggleDrawerButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                cmdSupprimer.setVisibility(View.GONE);
                rlRaccourcis.setVisibility(View.VISIBLE);
                rlRaccourcisUsers.setVisibility(View.GONE);

            }
            break;
            // While a restore is running, only the back button is disabled; everything else stays
            // as RESTAURER left it.
            case RESTAURER_PATIENTER: {
                backButton.setEnabled(false);
            }
            break;
            case LISTE_SEQUENCE: {
                setTitle(getString(R.string.activityListeTypeAlertes));

                toggleDrawerButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                backButton.setEnabled(true);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                cmdSupprimer.setVisibility(View.GONE);
                rlRaccourcis.setVisibility(View.VISIBLE);
                rlRaccourcisUsers.setVisibility(View.GONE);
            }
            break;
            case RECHERCHE_BEACON: {
                cmdSupprimer.setVisibility(View.GONE);
            }
            break;
            // All four sequence-wizard steps hide both shortcut bars.
            case WIZARD_SEQ_000:
            case WIZARD_SEQ_001:
            case WIZARD_SEQ_002:
            case WIZARD_SEQ_003: {
                rlRaccourcis.setVisibility(View.GONE);
                rlRaccourcisUsers.setVisibility(View.GONE);
            }
            break;
            case AJOUTER_PROFIL: {
                rlRaccourcis.setVisibility(View.GONE);
                rlRaccourcisUsers.setVisibility(View.GONE);
            }
            break;
            case ACCUEL: {

                // User home: no delete or cancel button, user shortcuts and the user panel shown.
                // The drawer lock and toggle are left unchanged.
                cmdAnnuler.setVisibility(View.GONE);

                cmdSupprimer.setVisibility(View.GONE);

                backButton.setEnabled(true);

                rlRaccourcis.setVisibility(View.GONE);
                rlRaccourcisUsers.setVisibility(View.VISIBLE);

                rlAdministrateur.setVisibility(View.GONE);
                rlUtilisateur.setVisibility(View.VISIBLE);
            }
            break;
            // Admin home: the drawer is unlocked, the toggle shows the drawer icon, delete removes
            // the default profile, and the admin shortcuts and panel are shown.
            case ACCUEIL_MODIF: {
                cmdAnnuler.setVisibility(View.GONE);

                toggleDrawerButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                toggleDrawerButton.setImageResource(R.drawable.ic_drawer);

                cmdSupprimer.setVisibility(View.VISIBLE);
                cmdSupprimer.setOnClickListener(v -> SupprimerProfil());

                rlRaccourcis.setVisibility(View.VISIBLE);
                rlRaccourcisUsers.setVisibility(View.GONE);

                rlAdministrateur.setVisibility(View.VISIBLE);
                rlUtilisateur.setVisibility(View.GONE);

                // A missing default profile still produces a title, with an error marker in place
                // of the name.
                Profil prf = MobileApplicationContext.getInstance().profilParDefault();
                if (prf != null) {
                    setTitle(MobileApplicationContext.getInstance().getString(R.string.app_name) + " [" + prf.getNom() + "]");
                } else {
                    setTitle(MobileApplicationContext.getInstance().getString(R.string.app_name) + " [Erreur de Profil!!!]");
                }
            }
            break;
            case DETAIL_SEQUENCE: {
                cmdSupprimer.setVisibility(View.VISIBLE);
                cmdSupprimer.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // The current mode is saved so that cancelling, or being refused, restores
                        // it after the temporary LISTE_SEQUENCE_SUPPRIMER mode, which has no
                        // rendering case and so leaves the toolbar untouched.
                        final MobileApplicationContext.eMode mode = MobileApplicationContext.getInstance().getMode();

                        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE_SUPPRIMER);
                        // The cast assumes the content frame holds a DetailSequence whenever this
                        // mode's delete button is pressed.
                        final DetailSequence frgDetailSequence = (DetailSequence) MyActivity.this.getFragmentManager().findFragmentById(R.id.content_frame);
                        // A sequence linked to an event cannot be deleted; the user only gets an
                        // information dialog naming it through the "%0" placeholder.
                        if (Sequence.EstRattacheAUnEvenement(MobileApplicationContext.getInstance().getBddParam(), frgDetailSequence.getSequence().get_Code())) {
                            AlertDialog.Builder alertDialogBuilderMessage = new AlertDialog.Builder(MyActivity.this);
                            alertDialogBuilderMessage.setCancelable(false);
                            alertDialogBuilderMessage.setTitle(MobileApplicationContext.getInstance().getString(R.string.Information));
                            alertDialogBuilderMessage.setPositiveButton("OK", (di, which) -> {
                                MobileApplicationContext.getInstance().setMode(mode);
                                di.dismiss();
                            });

                            alertDialogBuilderMessage.setMessage(MobileApplicationContext.getInstance().getString(R.string.suppressionTypeEvtImpossible)
                                    .replace("%0", frgDetailSequence.getSequence().get_Titre()));
                            alertDialogBuilderMessage.create().show();
                        }
                        else {
                            AlertDialog.Builder alertDialogBuilderMessage = new AlertDialog.Builder(MyActivity.this);
                            alertDialogBuilderMessage.setCancelable(false);
                            alertDialogBuilderMessage.setTitle(MobileApplicationContext.getInstance().getString(R.string.Confirmer));
                            alertDialogBuilderMessage.setMessage(MobileApplicationContext.getInstance().getString(R.string.supprimerTypeEvt)
                                    .replace("%0", frgDetailSequence.getSequence().get_Titre()));

                            alertDialogBuilderMessage.setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.txt_Non), (di, which) -> {
                                MobileApplicationContext.getInstance().setMode(mode);
                                di.dismiss();
                            });
                            alertDialogBuilderMessage.setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.txt_Oui), (di, which) -> {
                                final Profil pd = MobileApplicationContext.getInstance().profilParDefault();
                                // The default profile is stamped with the context's current
                                // version and saved before the sequence is deleted.
                                pd.setVersion(MobileApplicationContext.getInstance().getVersion());
                                Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), pd);
                                final Sequence sq = frgDetailSequence.getSequence();
                                Sequence.Supprimer(MobileApplicationContext.getInstance().getBddParam(), sq);
                                // The in-memory map is keyed by the decimal text of the sequence
                                // code, so code 42 is removed under the key "42".
                                MobileApplicationContext.getInstance().getSequences().remove(Integer.toString(sq.get_Code()));
                                final FragmentManager fragMng = MyActivity.this.getFragmentManager();
                                final Fragment fragment = fragMng.findFragmentById(R.id.content_frame);
                                // The deleted flag is set before onBackPressed, which asks this
                                // fragment's onCloseRequest whether it may close.
                                if ((fragment != null) && (fragment instanceof StdFragment)) { ((DetailSequence)fragment).setEstSupprimer(true); }
                                // onBackPressed pops with popBackStackImmediate, so the lookup
                                // right after it already sees the fragment below, normally the
                                // sequence list.
                                onBackPressed();  // Reviens sur la liste des séquence
                                final Fragment frgLestSequence = fragMng.findFragmentById(R.id.content_frame);
                                if (frgLestSequence instanceof ListeSequences) { ((ListeSequences)frgLestSequence).SupprimerSequence(sq); }
                                // The final mode is LISTE_SEQUENCE, not the saved mode, because
                                // the detail screen is gone.
                                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE);
                                di.dismiss();
                            });
                            alertDialogBuilderMessage.create().show();
                        }
                    }
                });
            }
            break;
            case LISTE_ALERTE: {
                toggleDrawerButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            break;
            case DETAIL_ALERTE: {
                cmdSupprimer.setVisibility(View.VISIBLE);
                // Alert-detail delete branches on the fragment actually in the content frame: a
                // sequence detail reuses the sequence-delete flow, an alarm editor deletes an
                // alert, and anything else shows a general error.
                cmdSupprimer.setOnClickListener(v -> {
                    final MobileApplicationContext.eMode mode1 = MobileApplicationContext.getInstance().getMode();
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE_SUPPRIMER);

                    FragmentManager fragmentManager = getFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                    // Same flow as the sequence-detail delete: refused when the sequence is tied
                    // to an event, otherwise confirmed, deleted from the database and the map,
                    // then back to the list.
                    if (fragment instanceof DetailSequence) {

                        final DetailSequence frgDetailSequence = (DetailSequence) fragment;
                        if (Sequence.EstRattacheAUnEvenement(MobileApplicationContext.getInstance().getBddParam(), frgDetailSequence.getSequence().get_Code())) {
                            AlertDialog.Builder alertDialogBuilderMessage = new AlertDialog.Builder(this);
                            alertDialogBuilderMessage.setCancelable(false);
                            alertDialogBuilderMessage.setTitle(MobileApplicationContext.getInstance().getString(R.string.Information));
                            alertDialogBuilderMessage.setPositiveButton("OK", (dialog, which) -> {
                                MobileApplicationContext.getInstance().setMode(mode1);
                                dialog.dismiss();
                            });

                            alertDialogBuilderMessage.setMessage(MobileApplicationContext.getInstance().getString(R.string.suppressionTypeEvtImpossible).replace("%0", frgDetailSequence.getSequence().get_Titre()));
                            alertDialogBuilderMessage.create().show();
                        } else {
                            AlertDialog.Builder alertDialogBuilderMessage = new AlertDialog.Builder(this);
                            alertDialogBuilderMessage.setCancelable(false);
                            alertDialogBuilderMessage.setTitle(MobileApplicationContext.getInstance().getString(R.string.Confirmer));
                            alertDialogBuilderMessage.setMessage(MobileApplicationContext.getInstance().getString(R.string.supprimerTypeEvt).replace("%0", frgDetailSequence.getSequence().get_Titre()));
                            alertDialogBuilderMessage.setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.txt_Non), (dialog, which) -> {
                                MobileApplicationContext.getInstance().setMode(mode1);
                                dialog.dismiss();
                            });
                            alertDialogBuilderMessage.setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.txt_Oui), (dialog, which) -> {
                                Profil pd = MobileApplicationContext.getInstance().profilParDefault();
                                pd.setVersion(MobileApplicationContext.getInstance().getVersion());
                                Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), pd);
                                Sequence sq = frgDetailSequence.getSequence();
                                Sequence.Supprimer(MobileApplicationContext.getInstance().getBddParam(), sq);
                                MobileApplicationContext.getInstance().getSequences().remove(Integer.toString(sq.get_Code()));
                                FragmentManager fragMng = getFragmentManager();
                                Fragment findFragmentById = fragMng.findFragmentById(R.id.content_frame);
                                if (findFragmentById != null && findFragmentById instanceof StdFragment) {
                                    ((DetailSequence) findFragmentById).setEstSupprimer(true);
                                }
                                onBackPressed(); // Reviens sur la liste des séquence
                                Fragment frgLestSequence = fragMng.findFragmentById(R.id.content_frame);
                                if (frgLestSequence instanceof ListeSequences) {
                                    ((ListeSequences) frgLestSequence).SupprimerSequence(sq);
                                }
                                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE);
                                dialog.dismiss();
                            });
                            alertDialogBuilderMessage.create().show();
                        }
                    } else if (fragment instanceof StepperEditeurAlarme) {

                        // Deleting an alert asks for confirmation first; the dialog is not
                        // cancelable, so one of the two buttons must be pressed.
                        AlertDialog.Builder alertDialogBuilderMessage = new AlertDialog.Builder(this);
                        alertDialogBuilderMessage.setCancelable(false);
                        alertDialogBuilderMessage.setTitle(MobileApplicationContext.getInstance().getString(R.string.Confirmer));
                        alertDialogBuilderMessage.setMessage(MobileApplicationContext.getInstance().getString(R.string.questionSuppresionAlerte));

                        alertDialogBuilderMessage.setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.txt_Non), (dialog, which) -> {
                            // "No" always restores DETAIL_ALERTE rather than a saved earlier mode.
                            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.DETAIL_ALERTE);
                            dialog.dismiss();
                        });
                        alertDialogBuilderMessage.setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.txt_Oui), (dialog, which) -> {
                            Alerte alerte = null;
                            // The loop does not stop at the first hit, so if several alerts share
                            // the editor's "IDAlerte" argument, the last one wins; with no match
                            // an error toast is shown.
                            for (Alerte alerte1 : MobileApplicationContext.getInstance().getPlanificateur().getAlertes()) {
                                if (alerte1.getId().intValue() == ((StepperEditeurAlarme) fragment).getArguments().getInt("IDAlerte")) {
                                    alerte = alerte1;
                                }
                            }
                            if (alerte != null) {
                                // The alert gets the current version, its supervision is stopped
                                // in the planner, and then it is deleted from the database, in
                                // that order.
                                alerte.setVersion(MobileApplicationContext.getInstance().getVersion());
                                //--- Arret de la supervision de l'évènement
                                MobileApplicationContext.getInstance().getPlanificateur().SupprimerEvt(alerte);
                                Alerte.Supprimer(MobileApplicationContext.getInstance().getBddParam(), alerte);
                                dialog.dismiss();

                                // The delete button is unbound so a second tap does nothing until
                                // a mode render binds it again.
                                cmdSupprimer.setOnClickListener(null);

                                JSONObject oAlerte = null;
                                JsonAlerteCodec alerteCodec = new JsonAlerteCodec();

                                try {
                                    // The context's alerteSVG object is encoded; if encoding
                                    // throws, the broadcast is still sent, just without the
                                    // "Alerte" extra.
                                    oAlerte = alerteCodec.encode(MobileApplicationContext.getInstance().alerteSVG);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The result goes out as a local broadcast, so only receivers
                                // registered with LocalBroadcastManager in this process get it;
                                // both "RequestCode" and "TargetCode" carry the editor's
                                // "TargetCode" argument.
                                Intent intent = new Intent("com.brivazo.editeur.alarme");
                                intent.putExtra("Action", "onSuppressionAlerte");
                                intent.putExtra("RequestCode", ((StepperEditeurAlarme) fragment).getArguments().getInt("TargetCode"));
                                intent.putExtra("TargetCode", ((StepperEditeurAlarme) fragment).getArguments().getInt("TargetCode"));
                                if (oAlerte != null) {
                                    intent.putExtra("Alerte", oAlerte.toString());
                                }
                                LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);

                                ((StepperEditeurAlarme) fragment).popFragment();

                                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.suppressionTerminee), Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(MobileApplicationContext.getInstance(), R.string.erreur, Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialogBuilderMessage.create().show();
                    } else {
                        // For any other fragment only an error toast appears, and the mode stays
                        // LISTE_SEQUENCE_SUPPRIMER.
                        Toast.makeText(MobileApplicationContext.getInstance(), getString(R.string.ErreurGenerale), Toast.LENGTH_LONG).show();
                    }

                });
            }
            break;
            case LISTE_ETAPE: {
                cmdSupprimer.setVisibility(View.VISIBLE);
                // Step-list mode uses the same sequence-delete flow, saving and restoring the
                // current mode.
                cmdSupprimer.setOnClickListener(v -> {
                    final MobileApplicationContext.eMode mode1 = MobileApplicationContext.getInstance().getMode();
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE_SUPPRIMER);

                    // The cast assumes a DetailSequence is in the content frame in this mode.
                    DetailSequence frgDetailSequence = (DetailSequence) getFragmentManager().findFragmentById(R.id.content_frame);
                    if (Sequence.EstRattacheAUnEvenement(MobileApplicationContext.getInstance().getBddParam(), frgDetailSequence.getSequence().get_Code())) {
                        AlertDialog.Builder alertDialogBuilderMessage = new AlertDialog.Builder(this);
                        alertDialogBuilderMessage.setCancelable(false);
                        alertDialogBuilderMessage.setTitle(MobileApplicationContext.getInstance().getString(R.string.Information));
                        alertDialogBuilderMessage.setPositiveButton("OK", (dialog, which) -> {
                            MobileApplicationContext.getInstance().setMode(mode1);
                            dialog.dismiss();
                        });

                        alertDialogBuilderMessage.setMessage(MobileApplicationContext.getInstance().getString(R.string.suppressionTypeEvtImpossible).replace("%0", frgDetailSequence.getSequence().get_Titre()));
                        alertDialogBuilderMessage.create().show();
                    } else {
                        AlertDialog.Builder alertDialogBuilderMessage = new AlertDialog.Builder(this);
                        alertDialogBuilderMessage.setCancelable(false);
                        alertDialogBuilderMessage.setTitle(MobileApplicationContext.getInstance().getString(R.string.Confirmer));
                        alertDialogBuilderMessage.setMessage(MobileApplicationContext.getInstance().getString(R.string.supprimerTypeEvt).replace("%0", frgDetailSequence.getSequence().get_Titre()));

                        alertDialogBuilderMessage.setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.txt_Non), (dialog, which) -> {
                            MobileApplicationContext.getInstance().setMode(mode1);
                            dialog.dismiss();
                        });
                        alertDialogBuilderMessage.setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.txt_Oui), (dialog, which) -> {
                            Profil pd = MobileApplicationContext.getInstance().profilParDefault();
                            pd.setVersion(MobileApplicationContext.getInstance().getVersion());
                            Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), pd);
                            Sequence sq = frgDetailSequence.getSequence();
                            Sequence.Supprimer(MobileApplicationContext.getInstance().getBddParam(), sq);
                            MobileApplicationContext.getInstance().getSequences().remove(Integer.toString(sq.get_Code()));
                            FragmentManager fragMng = getFragmentManager();
                            Fragment findFragmentById = fragMng.findFragmentById(R.id.content_frame);
                            if (findFragmentById != null && findFragmentById instanceof StdFragment) {
                                ((DetailSequence) findFragmentById).setEstSupprimer(true);
                            }
                            onBackPressed(); // Reviens sur la liste des séquences
                            Fragment frgLestSequence = fragMng.findFragmentById(R.id.content_frame);
                            if (frgLestSequence instanceof ListeSequences) {
                                ((ListeSequences) frgLestSequence).SupprimerSequence(sq);
                            }
                            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_SEQUENCE);
                            dialog.dismiss();
                        });
                        alertDialogBuilderMessage.create().show();
                    }
                });
            }
            break;
        }
    }

    /**
     * Demander le changement de mode
     */
    private void DemanderChangementDeMode() {
        // With an admin pattern set: in ACCUEL a pattern confirmation unlocks admin mode; in any
        // other mode the call locks back to user mode. With no pattern, the home listener is asked
        // to start pattern creation.
        drawer.closeDrawer(menuGauche);
        if (MobileApplicationContext.getInstance().getAppInfo().getMotDePasseAdmin() != null) {

            if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEL) {

                // Only a confirmed pattern acts; cancel, forgotten pattern and wrong pattern
                // callbacks do nothing, so the app stays in user mode.
                ConfirmPatternFragment oFrg = new ConfirmPatternFragment();
                oFrg.setOnDialogResultListener(new com.brivazo.common.lockPattern.ConfirmPatternFragment.ConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        Log.d("SystemAlarmReceiver", "Annulation : Ouverture en mode administrateur");
                        Log.d("SystemAlarmReceiver", "---------------------------------------------");
                        // The planner and, on Lollipop and later, the presence beacon are stopped
                        // before admin editing begins; each is skipped when absent.
                        if (MobileApplicationContext.getInstance().getPlanificateur() != null) {
                            MobileApplicationContext.getInstance().getPlanificateur().Arreter();
                        }

                        if ((MobileApplicationContext.getInstance().getPresenceBeacon() != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )) {
                            MobileApplicationContext.getInstance().getPresenceBeacon().Arreter();
                        }

                        Profil profil = MobileApplicationContext.getInstance().profilParDefault();
                        // A server-linked profile needs an admin token, so the overlay is shown
                        // and the UI switch waits for DemandeJetonAdministration's response;
                        // controls are re-initialised straight away.
                        if (profil.getIDProfilSynchro() != null && profil.getIDProfilSynchro() > 0) {
                            showWaitCursor(getString(R.string.Patientez), getString(R.string.DemandeJeton) + " [" + profil.getNom() + "]");
                            DemandeJetonAdministration(profil);
                            MyActivity.this.surMettreAJourAccueilListener.surInitialiserControles();
                        } else {
                            // A local profile unlocks at once, and the working version becomes the
                            // profile version plus one, for example 4 becomes 5.
                            MobileApplicationContext.getInstance().setVersion(profil.getVersion() + 1);
                            rlUtilisateur.setVisibility(View.GONE);
                            rlAdministrateur.setVisibility(View.VISIBLE);
                            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                            toggleDrawerButton.setImageResource(R.drawable.ic_drawer);

                            VerrouillerRaccourcis(false);
                            MyActivity.this.surMettreAJourAccueilListener.surActiverModeAdministrateur();
                            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onForgotPassword() {
                    }

                    @Override
                    public void onWrongPattern() {
                    }
                });

                oFrg.show(getFragmentManager() , "LOCK_PATTERN_CONFIRM");
            }else{
                // Outside ACCUEL the same entry acts as "leave admin": alarms restart, admin state
                // is handed back, and the user shortcuts return.
                VerrouillerInterface();
                VerrouillerRaccourcis(true);
                this.surMettreAJourAccueilListener.surPasserEnModeUser();
            }
        } else {
            // With no admin pattern stored, the choice of how to create one is left to the home
            // listener.
            this.surMettreAJourAccueilListener.surDemandeDeCreationMotDePasseAdmin();
        }
    }

    /**
     * Néthode intermédiaire pour ouvrir le tirroir
     */
    private void OuvrirTirroir(){
        // The drawer opens only after an admin pattern exists and while the left drawer is not
        // locked closed; the menu is rebuilt just before opening so the profile list is current.
        if ((mCtxt.getAppInfo().getMotDePasseAdmin() != null) && (drawer.getDrawerLockMode(Gravity.LEFT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)) {
            if (drawer.isDrawerVisible(menuGauche)) {
                drawer.closeDrawer(menuGauche);
            } else {
                List<DrawerItem> tmp1 = ChargerMenu(chk_choix_profil.isChecked());
                drawerItems = tmp1.toArray(new DrawerItem[tmp1.size()]);

                drawerItemAdapter = new DrawerItemAdapter(this, drawerItems);
                drawerList.setAdapter(drawerItemAdapter);

                drawer.openDrawer(menuGauche);
            }
        }
    }

    /**
     * Demander la création du mot de passe administrateur
     */
    public void DemandeDeCreationMotDePasseAdmin() {
        // Does nothing when a pattern already exists. The dialog cannot be cancelled, so OK, which
        // opens the pattern editor, is the only way out.
        if (MobileApplicationContext.getInstance().getAppInfo().getMotDePasseAdmin() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(MobileApplicationContext.getInstance().getString(R.string.ModificationTitreMotDePasseAdmin));
            builder.setIcon(android.R.drawable.stat_sys_warning);
            builder.setMessage(MobileApplicationContext.getInstance().getString(R.string.ModificationMotDePasseAdmin))
            .setCancelable(false)
            .setPositiveButton("OK", (dialog, id) -> {
                ChangerMotDePasse();
                dialog.dismiss();
            });
            builder.create().show();
        }
    }

    /**
     * Ajouter un profil via l'interface d'aide à la création
     */

    private Profil AjouterUnProfilParStepper(boolean bAutoPrompt) {
        // Result variable that is never reassigned, so the method returns null.
        Profil bReturnValue = null;

        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.AJOUTER_PROFIL);

        // An existing wizard found under the tag "WIZARDPROFIL" is shown again; otherwise a new
        // one receives the "FirstProfil" flag and is added through AjouterFragment, which first
        // empties the back stack.
        if (this.getFragmentManager().findFragmentByTag("WIZARDPROFIL") == null) {
            CreationProfil oFrgCrt = new CreationProfil();
            Bundle oArg = new Bundle();
            oArg.putBoolean("FirstProfil", bAutoPrompt);
            oFrgCrt.setArguments(oArg);
            this.AjouterFragment(oFrgCrt, "WIZARDPROFIL");
        } else {
            this.getFragmentManager().beginTransaction().show(this.getFragmentManager().findFragmentByTag("WIZARDPROFIL")).commit();
        }

        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        rlRaccourcis.setVisibility(View.GONE);
        rlRaccourcisUsers.setVisibility(View.GONE);

        return bReturnValue;
    }

    /**
     * Revenir sur l'interface d'accueil
     */
    private void revenirSurAccueil() {
        // The cast requires the content frame to hold a StdFragment or nothing.
        StdFragment frgActuel = (StdFragment) getFragmentManager().findFragmentById(R.id.content_frame);
        // One back step leaves a single-level screen; from a sequence detail, two steps pass
        // through the sequence list to home.
        if ((frgActuel instanceof ListeSequences) || (frgActuel instanceof ListeBackup) || (frgActuel instanceof InfoApplication) || (frgActuel instanceof ParametrageAvance)) {
            onBackPressed();
        } else if (frgActuel instanceof DetailSequence) {
            onBackPressed();
            onBackPressed();
        }
        // The mode is always set to ACCUEIL_MODIF, even when this is called from user mode, as the
        // watch sync button does.
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
    }

    /**
     * Synchroniser la montre
     */
    public void SynchroniserMontre(boolean addCloseAppMontre) {
        // Nothing happens while the activity is finishing; the sync dialog opens only when the
        // default profile has a non-empty watch name, otherwise a toast says no watch is linked.
        if (!isFinishing()) {
            boolean bTrouve = false;
            Profil prof = mCtxt.profilParDefault();
            if (prof != null) {
                if (prof.getMontre() != null && !prof.getMontre().isEmpty()) {
                    bTrouve = true;
                    WatchSynchronizationDialog synchroDialog = new WatchSynchronizationDialog(this);
                    synchroDialog.show();
                }
            }
            if (!bTrouve) {
                Toast.makeText(mCtxt, mCtxt.getText(R.string.AucuneMontreAssociee), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Changer le mot de passe Administrateur
     */
    public void ChangerMotDePasse(){
        SetPatternFragment oFrg = new SetPatternFragment();
        oFrg.setOnDialogResultListener(new com.brivazo.common.lockPattern.SetPatternFragment.SetPatternDialogListener() {
            @Override
            public void onConfirmed(List<PatternView.Cell> pattern) {
                // The confirmed pattern is stored as a hash from PatternUtils.hashPattern; the
                // mode is left as it was.
                MobileApplicationContext.getInstance().getAppInfo().setMotDePasseAdmin(PatternUtils.hashPattern(pattern, 3));
            }

            @Override
            public void onCancel() {
                // Cancelling always lands in ACCUEIL_MODIF, whatever mode opened the dialog.
                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
            }
        });
        oFrg.show(getFragmentManager(), "LOCK_PATTERN_SET");
    }

    /**
     * Ajouter un frament à la pile
     *
     * @param frg     : Fragment à ajouter à la pile
     * @param sNomTag : Nom du fragment pour le retrouver
     */
    private void AjouterFragment(Fragment frg, String sNomTag) {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack first,
        // so one back press from the added screen returns to the root set by changeRoot. The tag
        // doubles as the back-stack name, and the commit runs asynchronously.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction()
                .add(R.id.content_frame, frg, sNomTag)
                .addToBackStack(sNomTag)
                .commit();
    }

    // ----------------------  >>> GESTION DU NFC  ----------------------
    private NfcAdapter mNfcAdapter;
    /**
     * NFC foreground-dispatch settings built in onCreate and passed to enableForegroundDispatch in
     * onResume; all stay null on devices without NFC.
     */
    private PendingIntent mPendingIntent;
    private IntentFilter[] mIntentFilters;
    private String[][] mNFCTechLists;

    /**
     * Charger le menu
     */
    private List<DrawerItem> ChargerMenu(boolean chercherProfil) {
        // Builds the admin menu. With chercherProfil, one entry per profile comes first, followed
        // by "add profile"; four fixed entries always follow. Example: profiles A (default) and B
        // with the box checked give 7 entries, while unchecked gives 4. items.add(items.size(), x)
        // simply appends.
        List<DrawerItem> items = new ArrayList<>();

        if (chercherProfil) {

            // While listing profiles, the default one also refreshes the name labels and the
            // window title, so opening the profile list keeps the header in step.
            for (Profil p : mCtxt.ListeDesProfils) {
                items.add(items.size(), new DrawerItem(DRAWER_AFFICHER_PROFIL, p.getNom(), p, true, Singleton.iif(p.isDefault(), Integer.valueOf(R.drawable.chk128b), Integer.valueOf(0)).intValue(), ContextCompat.getColor(mCtxt, R.color.background)));

                if (p.isDefault()) {
                    txtProfil.setText(p.getNom());
                    txbProfil.setText(p.getNom());
                    title_text.setText(getString(R.string.app_name) + " [" + p.getNom() + "]");
                }

            }

            items.add(items.size(), new DrawerItem(DRAWER_AJOUTER_PROFIL, mCtxt.getString(R.string.ajouterProfil), null, true, R.drawable.addc128, ContextCompat.getColor(mCtxt, R.color.background)));
        }

        // The fixed entries are save/restore, change password, system information and thanks, in
        // that order.
        items.add(items.size(), new DrawerItem(DRAWER_RESTAURER, mCtxt.getString(R.string.sauvegarder) + "/" + mCtxt.getString(R.string.Restaurer), null, false, R.drawable.datab, ContextCompat.getColor(mCtxt, R.color.background)));
        items.add(items.size(), new DrawerItem(DRAWER_CHANGEMENT_MOT_DE_PASSE_ADMIN, mCtxt.getString(R.string.ChangerMotDePasse), null, false, R.drawable.patternkeyb, ContextCompat.getColor(mCtxt, R.color.background)));
        items.add(items.size(), new DrawerItem(DRAWER_SYSTEME, mCtxt.getString(R.string.InformationSysteme), null, false, R.drawable.gear, ContextCompat.getColor(mCtxt, R.color.background)));
        items.add(items.size(), new DrawerItem(DRAWER_INFORMATIONS, mCtxt.getString(R.string.Remerciements), null, false, R.drawable.message128b, ContextCompat.getColor(mCtxt, R.color.background)));

        return items;
    }

    /**
     * Clique sur la touche retour mobile
     */
    @Override
    public void onBackPressed() {
        // The back key is ignored entirely while the wait overlay is up, so nothing can leave a
        // screen during a long operation.
        if (PleaseWait.getVisibility() == RelativeLayout.VISIBLE) {
            return;
        }

        FragmentManager fragMng = this.getFragmentManager();
        Fragment fragment = fragMng.findFragmentById(R.id.content_frame);
        // A StdFragment can veto closing through onCloseRequest; on a veto nothing happens.
        if ((fragment != null) && (fragment instanceof StdFragment)) {
            if (((StdFragment)fragment).onCloseRequest()) {
                // Both wizards route back through the back button's current click listener instead
                // of popping the stack themselves.
                if (fragment instanceof CreationSequence) {
                    backButton.callOnClick();
                    return;
                } else if (fragment instanceof CreationProfil) {
                    backButton.callOnClick();
                    return;
                }

                // popBackStackImmediate pops synchronously, so the fragment lookup right after it
                // returns the newly exposed screen, which then gets onReactivate.
                if (fragMng.popBackStackImmediate()) {
                    Fragment fragmentActuel = fragMng.findFragmentById(R.id.content_frame);
                    if (fragmentActuel != null && fragmentActuel instanceof StdFragment) {
                        ((StdFragment) fragmentActuel).onReactivate();
                    }

                    // Returning to home restores the drawer toggle, unlocks the drawer, sets admin
                    // mode, refreshes the home fragment and rewrites the labels from the default
                    // profile.
                    if (fragmentActuel instanceof Accueil) {
                        toggleDrawerButton.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.GONE);
                        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);

                        ((Accueil) fragmentActuel).Refresh();

                        Profil prf = mCtxt.profilParDefault();
                        txtProfil.setText(prf.getNom());
                        txbProfil.setText(prf.getNom());
                        title_text.setText(getString(R.string.app_name) + " [" + prf.getNom() + "]");

                    } else {
                        // Any other exposed screen keeps the back arrow and a locked drawer.
                        toggleDrawerButton.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                } else if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEIL_MODIF) {

                    Accueil frgAcc = (Accueil) fragMng.findFragmentById(R.id.content_frame);
                    // With nothing left to pop in admin home, back locks the interface and returns
                    // to user mode; a second back, now in ACCUEL, exits.
                    VerrouillerInterface();

                    VerrouillerRaccourcis(true);
                    this.surMettreAJourAccueilListener.surPasserEnModeUser();
                } else if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEL) {
                    // Before finishing from user home, every home-screen widget is asked to
                    // redraw.
                    MettreAJourWidgets();
                    finish();
                }
            }
        }
        else {
            // For a non-StdFragment, the platform back runs only when there is a back-stack entry
            // to pop, so this branch never closes the activity.
            if (fragMng.getBackStackEntryCount() >= 1) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Sends update requests to both time widgets and then refreshes the sequence-list widget.
     */
    void MettreAJourWidgets() {
        MettreAJourWidgetTime();
        MettreAJourWidgetTimex4();
        MettreAJourWidgetTime();
        MettreAJourWidgetTimex4();
        MettreAJourWidgetListeSequence();
    }

    void MettreAJourWidgetListeSequence() {
        //Requester les widgets à se redessiner.
        final Context  context = this.getApplicationContext();

        // Looks up the IDs of every placed sequence-list widget; the array is empty when none are
        // placed.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName componentWidgetListeSequence = new ComponentName(context, ListSeqWidgetProvider.class);
        final int[] appWidgetListeSequenceIds =  appWidgetManager.getAppWidgetIds(componentWidgetListeSequence);
        Intent intentJetonRythme = new Intent();

        // A local broadcast asks in-process receivers registered for this action to refresh.
        intentJetonRythme.setAction("com.brivazo.widget.listeseq");
        intentJetonRythme.putExtra("refresh", true);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(intentJetonRythme);

        //---------------------------------------
        //  Programme pour le rafraichissement liste sequence.
        //---------------------------------------
        Intent listeSequencesIntent = new Intent(getApplicationContext(), ListSeqWidgetProvider.class);
        listeSequencesIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetListeSequenceIds);

        PendingIntent actionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                listeSequencesIntent, 0);
        // Each placed widget first gets a fresh RemoteViews built from widget_layout.
        appWidgetManager.updateAppWidget(appWidgetListeSequenceIds, new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.widget_layout));
        // Then an explicit ACTION_APPWIDGET_UPDATE broadcast carrying the widget IDs and a
        // "Refresh" extra makes the provider rebuild their content.
        Intent intent = new Intent(getApplicationContext(),ListSeqWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetListeSequenceIds);
        intent.putExtra("Refresh", true);
        getApplicationContext().sendBroadcast(intent);
}

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to the time widget's provider with all
     * its current widget IDs, so the provider's update runs for each placed instance.
     */
    void MettreAJourWidgetTime ( ) {
        //Requester les widgets à se redessiner.
        final Intent intent = new Intent(getApplicationContext(),WidgetPictoTime.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Mettez les identifiants du widget ici.
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        final ComponentName widgetName = new ComponentName(getApplicationContext(), WidgetPictoTime.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetManager.getAppWidgetIds(widgetName));
        // Actualiser le widget
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Same as MettreAJourWidgetTime, but for the four-slot time widget provider.
     */
    void MettreAJourWidgetTimex4 ( ) {
        //Requester les widgets à se redessiner.
        final Intent intent = new Intent(getApplicationContext(),WidgetPictoTimex4.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Mettez les identifiants du widget ici.
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        final ComponentName widgetName = new ComponentName(getApplicationContext(), WidgetPictoTimex4.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetManager.getAppWidgetIds(widgetName));
        // Actualiser le widget
        getApplicationContext().sendBroadcast(intent);
    }

    private void changeRoot(Fragment target, String nom) {
        // Replace is committed without a back-stack entry, so the fragment becomes the base that
        // back can never pop.
        FragmentTransaction trs = getFragmentManager().beginTransaction();
        trs.replace(R.id.content_frame, target, nom);
        trs.commit();
    }

    /**
     * Supprimer un profil from the main data Model
     */
    public void SupprimerProfil() {
        // At least one profile must remain: with two or more, deletion is confirmed; with exactly
        // one, or none, a refusal toast is shown instead.
        if ( mCtxt.ListeDesProfils.size()>1 ) {
                AlertDialog.Builder alertDialogBuilderMessage = new AlertDialog.Builder(this);
                alertDialogBuilderMessage.setIcon(R.drawable.warning128);
                alertDialogBuilderMessage.setTitle(this.mCtxt.getString(R.string.labelAlerteSuppressionProfil));
                alertDialogBuilderMessage.setMessage(this.mCtxt.getString(R.string.questionSuppressionProfil))
                        .setCancelable(false)
                        .setPositiveButton(this.mCtxt.getString(R.string.txt_Oui), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SupprimerUnProfil();

                            }
                        })
                        .setNegativeButton(this.mCtxt.getString(R.string.txt_Non), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'NO' Button
                                dialog.cancel();
                            }
                        });
                alertDialogBuilderMessage.create().show();

        } else if (mCtxt.ListeDesProfils.size()==1) {
            // A single profile cannot be deleted.
            Toast.makeText(mCtxt,mCtxt.getString(R.string.profilNonSupprimable) , Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mCtxt, mCtxt.getString(R.string.profilSuppressionImpossible), Toast.LENGTH_SHORT).show();
        }
    }

    private void SupprimerUnProfil() {
        // Deletes the default profile. The list had at least two entries, so one remains; the
        // first remaining profile becomes the default and is saved and loaded.
        Profil prf = mCtxt.profilParDefault();
        if (prf != null) {
            mCtxt.ListeDesProfils.remove(prf);
            Profil.Supprimer(mCtxt.getBddParam(), prf);

            // The new default is loaded into the context and its planning is reloaded before the
            // home listener redraws.
            if (mCtxt.ListeDesProfils.size() > 0) {
                Profil nvprf = null;
                try {
                    // The first remaining profile is always chosen, not a user pick.
                    nvprf = mCtxt.ListeDesProfils.get(0);
                } catch (Exception e) {
                }

                if (nvprf != null) {
                    nvprf.setDefault(true);
                    Profil.Enregistrer(mCtxt.getBddParam(), nvprf);
                }

                txtProfil.setText(nvprf.getNom());
                txbProfil.setText(nvprf.getNom());
                title_text.setText(getString(R.string.app_name) + " [" + nvprf.getNom() + "]");

                mCtxt.ChargerProfil(nvprf);
                mCtxt.ChargerPlanning(nvprf);

                this.surMettreAJourAccueilListener.surChargerSurChangementDeProfil();
                // Any non-null server ID, even 0, makes the deleted profile hand back its token;
                // the overlay is hidden right after starting the request, while the request itself
                // only completes in the current admin or restore modes.
                if (prf.getIDProfilSynchro() != null){
                    RendreJetonAdministration(prf,false,true,null);
                    hideWaitCursor();
                }
            }
        } else {
            // Posted through the handler, so the toast is shown on the main thread.
            mHandler.post(() -> Toast.makeText(mCtxt, mCtxt.getString(R.string.AucunProfilParDefaut), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Récupérer les données du profil sur le web
     *
     * @param profilActif : Profil Actif
     */
    private void RecupererDonneeProfilWeb(final Profil profilActif) {
        // Fetches the profile's server data, then applies it in a second background task. The
        // progress observer is called from that task and posts each message to the overlay through
        // mHandler, since views may only be changed on the main thread.
        GetData gd;
        // Mise à jour des informations sur la synchronisation
        Profil.ProfileSynchroObserver profileSynchroObserver = message -> mHandler.post(() -> showWaitCursor(MobileApplicationContext.getInstance().getString(R.string.Patientez), message));

        gd = new GetData(profilActif.getLogin(), profilActif.getMdp(), profilActif.getIDProfilSynchro());
        gd.delegate = new GetData.IApiAccessResponse() { @Override public void postResult(final JSONObject asyncresult) {
            if (asyncresult != null) {
                try {
                    // Only a response "Code" of 1 applies the data; any other code, a null
                    // response or a JSON error just hides the overlay.
                    if (asyncresult.getInt("Code") == 1) {
                        AsyncTask<Object,Object,Object> ast = new AsyncTask<Object, Object, Object>() {
                            @Override
                            protected Object doInBackground(Object[] objects) {
                                // Order matters: apply the server data, set the working version to
                                // the profile's version, reload the profile from the database,
                                // then load profile and planning into the context before the UI is
                                // told.
                                SynchronizeProcess.MettreAJourProfilParSynchro(MobileApplicationContext.getInstance().getBddParam(), profileSynchroObserver, profilActif, asyncresult);
                                MobileApplicationContext.getInstance().setVersion(profilActif.getVersion());
                                Profil.Recharger(MobileApplicationContext.getInstance().getBddParam(), profilActif);

                                MobileApplicationContext.getInstance().ChargerProfil(profilActif);
                                MobileApplicationContext.getInstance().ChargerPlanning(profilActif);
                                // UI callbacks, the confirmation toast and hiding the overlay are
                                // posted to the main thread because this code runs in the
                                // background.
                                mHandler.post(() -> {
                                    MyActivity.this.surMettreAJourAccueilListener.surChargerSurChangementDeProfil();
                                    MyActivity.this.surMettreAJourAccueilListener.surInitialiserControles();
                                    Toast.makeText(MyActivity.this, MobileApplicationContext.getInstance().getText(R.string.msgSynchro1) + "\n" + MobileApplicationContext.getInstance().getText(R.string.msgSynchro2), Toast.LENGTH_SHORT).show();
                                    hideWaitCursor();
                                });
                                return null;
                            }
                        };
                        // From Honeycomb on, executeOnExecutor on THREAD_POOL_EXECUTOR lets this
                        // task run alongside other AsyncTasks instead of waiting in the serial
                        // queue.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            ast.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            ast.execute();
                    } else {
                        mHandler.post(() -> hideWaitCursor());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.post(() -> hideWaitCursor());
                }
            } else {
                mHandler.post(() -> hideWaitCursor());
            }
        } };
        // The fetch task is started the same way, on the thread pool where available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //--- Avant toutes choses ramener les mises à jour
            gd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else  {
            gd.execute();
        }

        try {
            gd.wait();
        } catch (Exception e) {
        }
    }

    /**
     * Vérouiller l'interface
     */
    public void VerrouillerInterface() {
        Profil profilActif = MobileApplicationContext.getInstance().profilParDefault();

        // Alarms are always stopped first and restarted at once only if the default profile's
        // planning is active.
        SystemAlarmManager.stop();

        if (profilActif != null) {
            if (profilActif.isPlanningActif()) {
                SystemAlarmManager.startNow();
            }

            // Server-linked profile: in ACCUEIL_MODIF with changes, the changes are pushed; in
            // ACCUEIL_MODIF without changes, the token is returned and the UI switched; in any
            // other mode only the home listener is switched.
            if (profilActif.getIDProfilSynchro() != null && profilActif.getIDProfilSynchro() > 0) {

                // isDataChanged(true) is evaluated only when the mode is ACCUEIL_MODIF, because
                // the && short-circuits.
                if ((MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEIL_MODIF)  && MobileApplicationContext.getInstance().isDataChanged(true)) {
                    // Envoie des modifications au server
                    EnvoyerModifications(profilActif, true, false);
                } else {
                    // Rendre le jeton d'accès
                    if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEIL_MODIF) {
                        RendreJetonAdministration(profilActif, true, true, null);
                    } else {
                        this.surMettreAJourAccueilListener.surChangerModeUtilisateur();
                        this.surMettreAJourAccueilListener.surInitialiserControles();
                    }
                }
            } else {
                // For a local profile, a change raises the working version to the profile version
                // plus one, for example 6 becomes 7.
                if (MobileApplicationContext.getInstance().isDataChanged(true)) {
                    MobileApplicationContext.getInstance().setVersion(profilActif.getVersion() + 1);
                }
                this.surMettreAJourAccueilListener.surChangerModeUtilisateur();
                this.surMettreAJourAccueilListener.surInitialiserControles();
            }
        } else {
            this.surMettreAJourAccueilListener.surChangerModeUtilisateur();
            this.surMettreAJourAccueilListener.surInitialiserControles();
        }
    }

    /**
     * Demande jeton d'administration
     *
     * @param profilActif : Le profil actif
     */
    public void DemandeJetonAdministration(final Profil profilActif) {
        // Requests the admin token with the profile's login, password, server profile ID and this
        // device's ID. "Code" 1 grants it; -1 to -4 and other codes each map to a message passed
        // to retourModeUtilisateur; a null response counts as a general error.
        GetAdminMode amode = new GetAdminMode(profilActif.getLogin(), profilActif.getMdp(), profilActif.getIDProfilSynchro(), MobileApplicationContext.getInstance().getIDMateriel());
        amode.delegate = new GetAdminMode.IApiAccessResponse() {
            @Override
            public void postResult(JSONObject asyncresult) {
                try {
                    if (asyncresult != null) {
                        if (asyncresult.getInt("Code") == 1) {
                            // A server version above the local one forces a full data fetch.
                            // Example: server 12, local 10 gives a forced sync with working
                            // version 13; server 10, local 10 gives a normal unlock with working
                            // version 11.
                            if (asyncresult.getInt("Version") > profilActif.getVersion()) {
                                //--- Il y a eu une montée de version, synchronisation forcée
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWaitCursor(MobileApplicationContext.getInstance().getString(R.string.Patientez), MobileApplicationContext.getInstance().getString(R.string.SynchroForcee) + "\n" + profilActif.getNom());
                                    }
                                });
                                // Both branches set the working version to the server version plus
                                // one.
                                MobileApplicationContext.getInstance().setVersion(asyncresult.getInt("Version") + 1);
                                // Synchro forcée
                                profilActif.setIDProfilSynchro(asyncresult.getInt("IDProfilCentral"));
                                // The central profile ID returned by the server is stored on the
                                // profile and saved before the data fetch that uses it.
                                Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), profilActif);
                                RecupererDonneeProfilWeb(profilActif);

                                rlUtilisateur.setVisibility(View.GONE);
                                rlAdministrateur.setVisibility(View.VISIBLE);
                                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                                toggleDrawerButton.setImageResource(R.drawable.ic_drawer);

                                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ModeAdministrateur), Toast.LENGTH_SHORT).show();
                                VerrouillerRaccourcis(false);
                                MyActivity.this.surMettreAJourAccueilListener.surActiverModeAdministrateur();
                            } else {
                                // Pas de montée de version, synchro normale
                                MobileApplicationContext.getInstance().setVersion(asyncresult.getInt("Version") + 1);

                                rlUtilisateur.setVisibility(View.GONE);
                                rlAdministrateur.setVisibility(View.VISIBLE);
                                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                                toggleDrawerButton.setImageResource(R.drawable.ic_drawer);

                                Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ModeAdministrateur), Toast.LENGTH_SHORT).show();
                                VerrouillerRaccourcis(false);
                                MyActivity.this.surMettreAJourAccueilListener.surActiverModeAdministrateur();
                                mHandler.post(() -> hideWaitCursor());
                            }
                        } else if (asyncresult.getInt("Code") == -1) {
                            // Each refusal code only changes the message shown; the follow-up is
                            // always retourModeUtilisateur.
                            retourModeUtilisateur(MobileApplicationContext.getInstance().getString(R.string.Erreur1));
                        } else if (asyncresult.getInt("Code") == -2) {
                            retourModeUtilisateur(MobileApplicationContext.getInstance().getString(R.string.aucunProfil));
                        } else if (asyncresult.getInt("Code") == -3) {
                            retourModeUtilisateur(MobileApplicationContext.getInstance().getString(R.string.JetonDejaPris));
                        } else if (asyncresult.getInt("Code") == -4) {
                            retourModeUtilisateur(MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale));
                        } else {
                            retourModeUtilisateur(MobileApplicationContext.getInstance().getString(R.string.ErreurInterne));
                        }

                    } else {
                        retourModeUtilisateur(MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On an unreadable response, the toast and overlay changes are posted to the
                    // main thread, then the mode goes to INIT and then ACCUEL before the interface
                    // is locked.
                    mHandler.post( () -> {
                        Toast.makeText(MyActivity.this, MobileApplicationContext.getInstance().getString(R.string.ErreurGenerale), Toast.LENGTH_SHORT).show();
                        hideWaitCursor();
                    });
                    // Setting INIT before ACCUEL makes two separate mode changes, so listeners are
                    // told of both.
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.INIT);
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEL);
                    VerrouillerInterface();
                    VerrouillerRaccourcis(true);
                    MyActivity.this.surMettreAJourAccueilListener.surPasserEnModeUser();
                }

            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            amode.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            amode.execute();
        }
    }

    private void retourModeUtilisateur(String messageAAfficher) {
        // The toast and hiding the overlay are posted to the main thread; the remaining steps run
        // directly.
        mHandler.post(() -> {
            Toast.makeText(MyActivity.this, messageAAfficher, Toast.LENGTH_SHORT).show();
            hideWaitCursor();
        });

        // Shows the admin panel and admin toast, then swaps the shortcut bars to the user set and
        // locks adding, leaving the session in the ACCUEIL_VERROU_ADMIN mode.
        rlUtilisateur.setVisibility(View.GONE);
        rlAdministrateur.setVisibility(View.VISIBLE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        toggleDrawerButton.setImageResource(R.drawable.ic_drawer);

        Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ModeAdministrateur), Toast.LENGTH_SHORT).show();

        VerrouillerRaccourcis(false);

        this.surMettreAJourAccueilListener.surActiverModeAdministrateur();

        rlAdministrateur.setVisibility(View.VISIBLE);
        rlUtilisateur.setVisibility(View.GONE);

        // These visibility settings run after VerrouillerRaccourcis(false), so they override its
        // admin shortcut bar with the user one.
        rlRaccourcis.setVisibility(View.GONE);
        rlRaccourcisUsers.setVisibility(View.VISIBLE);

        this.surMettreAJourAccueilListener.surVerrouillageAjout();

        // ACCUEIL_VERROU_ADMIN has no case in modifierRenduParRapportAuMode, so the layout set
        // above stays as it is.
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_VERROU_ADMIN);
    }

    /**
     * Rendre le jeton d'administration au server
     *
     * @param profilActif : Profil Actif
     */
    public void RendreJetonAdministration(final Profil profilActif, final boolean changeModeAfter, final boolean bHideWaitAtTheEnd, final Profil profilASynchroniser) {
        // The token can only be returned in ACCUEIL_MODIF, RESTAURER or RESTAURER_PATIENTER; in
        // other modes the call does nothing, so neither the overlay nor the follow-up profile load
        // happens.
        if ((MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEIL_MODIF) ||
            (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.RESTAURER) ||
            (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.RESTAURER_PATIENTER)) {

            // En mode modif on peut rendre le jeton
            showWaitCursor(MobileApplicationContext.getInstance().getString(R.string.Patientez), MobileApplicationContext.getInstance().getString(R.string.RestituerJeton) + "\n[" + profilActif.getNom() + "]");

            // The handler is passed to GetUserMode along with the credentials and device ID.
            final GetUserMode umode = new GetUserMode(profilActif.getLogin(), profilActif.getMdp(), profilActif.getIDProfilSynchro(), MobileApplicationContext.getInstance().getIDMateriel(), mHandler);
            umode.delegate = new GetUserMode.IApiAccessResponse() {
                @Override
                public void postResult(JSONObject asyncresult) {
                    try {
                        if (asyncresult != null) {
                            // "Code" 1 means the token was returned; any other code only shows a
                            // toast saying user mode is not synchronized.
                            int code = asyncresult.getInt("Code");
                            // synchronisation OK
                            if (code == 1) {
                                try {
                                    // The UI switches to user mode only when the caller asked for
                                    // it and the home listener exists.
                                    if (changeModeAfter && MyActivity.this.surMettreAJourAccueilListener != null) {
                                        MyActivity.this.surMettreAJourAccueilListener.surChangerModeUtilisateur();
                                        MyActivity.this.surMettreAJourAccueilListener.surInitialiserControles();
                                    }
                                    mHandler.post(() -> showWaitCursor(MobileApplicationContext.getInstance().getString(R.string.Patientez), MobileApplicationContext.getInstance().getString(R.string.JetonRendu) + "\n[" + profilActif.getNom() + "]"));
                                } catch (final Exception e) {
                                }
                            } else {
                                // After a non-1 code, and after a JSON error, the same closing
                                // step below still runs.
                                Toast.makeText(MyActivity.this, MobileApplicationContext.getInstance().getString(R.string.ModeUtilisateurNonSynchro), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Ends either by hiding the overlay or by finishing the profile switch
                        // started by ChargerProfil, loading profilASynchroniser.
                        mHandler.post(() -> {
                            if (bHideWaitAtTheEnd) {
                                hideWaitCursor();
                            } else {
                                traiterFinChargementProfil(profilActif, profilASynchroniser, false);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.post(() -> {

                            if (bHideWaitAtTheEnd) {
                                hideWaitCursor();
                            } else {
                                traiterFinChargementProfil(profilActif, profilASynchroniser, false);
                            }
                        });
                    }

                }
            };
            // The request carries the profile serialized with all sequences and the planner's
            // alerts, so it is sent only when a planner exists.
            if (MobileApplicationContext.getInstance().getPlanificateur() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    umode.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profilActif.toJson(MobileApplicationContext.getInstance().Sequences(), MobileApplicationContext.getInstance().getPlanificateur().getAlertes()));
                } else {
                    umode.execute(profilActif.toJson(MobileApplicationContext.getInstance().Sequences(), MobileApplicationContext.getInstance().getPlanificateur().getAlertes()));
                }
            }
        }
    }

    /**
     * Charger le profil de façon synchroniser
     *
     * @param profile : Profil à charger
     */
    private void ChargerProfil(Profil profile) {
        // Switches to another profile. A server-linked current profile first pushes its changes
        // and hands back its token, and the new profile finishes loading in the token callback; a
        // local profile switches at once.
        waitCursor.setVisibility(View.VISIBLE);

        // Rendre la main sur le profil actif
        Profil profilEnCours = mCtxt.profilParDefault();

        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);

        showWaitCursor(getString(R.string.Patientez), getString(R.string.AnalyseProfil));

        // Only positive server IDs count as linked here, unlike SupprimerUnProfil, which tests for
        // non-null.
        if (profilEnCours.getIDProfilSynchro() != null && profilEnCours.getIDProfilSynchro() > 0) {
            // On a un jeton synchronize
            showWaitCursor(getString(R.string.Patientez), getString(R.string.EnregistrementProfil) + " [" + profilEnCours.getNom() + "]");
            EnvoyerModifications(profilEnCours,false,false);
            RendreJetonAdministration(profilEnCours, false, false, profile);

            // The working version is set right after starting the asynchronous token return, to
            // the new profile's version plus one, for example 3 becomes 4.
            mCtxt.setVersion(profile.getVersion() + 1);
        } else {
            // Profil pas synchronisée
            mCtxt.setVersion(profile.getVersion() + 1);
            // No server round trip is needed, so the switch finishes synchronously.
            traiterFinChargementProfil(profilEnCours, profile,false);
        }
    }

    /**
     * Terminer le chargement du profil
     * @param profilPrecedent : Profil précédent
     * @param profileACharger : Profile à charger
     */
    private void traiterFinChargementProfil(Profil profilPrecedent, Profil profileACharger, boolean envoyerModif) {
        // A null target ends the call before any flag is changed.
        if (profileACharger == null) return;

        // Both default flags are updated in memory, but only the newly loaded profile is written
        // to the database here.
        profilPrecedent.setDefault(false);
        profileACharger.setDefault(true);

        Profil.Enregistrer(mCtxt.getBddParam(), profileACharger);

        boolean attendre = true;
        // A server-linked target requests its own admin token; attendre then takes envoyerModif,
        // false from every caller here, so the overlay stays up for the token callback to hide.
        if (profileACharger.getIDProfilSynchro() != null && profileACharger.getIDProfilSynchro() > 0) {
            // On a un jeton synchronize
            showWaitCursor(getString(R.string.Patientez), getString(R.string.DemandeJeton) + " [" + profileACharger.getNom() + "]");
            DemandeJetonAdministration(profileACharger);
            attendre = envoyerModif;
        }

        // The context loads the profile and its planning before the labels and listener are
        // updated, so the listener sees the new data.
        mCtxt.ChargerProfil(profileACharger);
        mCtxt.ChargerPlanning(profileACharger);

        txtProfil.setText(profileACharger.getNom());
        txbProfil.setText(profileACharger.getNom());
        title_text.setText(getString(R.string.app_name) + " [" + profileACharger.getNom() + "]");
        if (profileACharger.getVersion() != null) {
            txtVersionSynchro.setText("Sync." + Integer.toString(profileACharger.getVersion()));
            txtSyncVersionAdm.setText("Sync." + Integer.toString(profileACharger.getVersion()));
        }
        if (this.surMettreAJourAccueilListener != null) {
            this.surMettreAJourAccueilListener.surChargerSurChangementDeProfil();
        }

        // For local targets attendre stays true and the overlay is hidden right away.
        if (attendre) {
            hideWaitCursor();
        }

    }

    /**
     * Envoyer les modifications
     *
     * @param profil Le profil ciblé
     */
    public void EnvoyerModifications (final Profil profil, final boolean waitForEnd, final boolean versionForcer) {
        // Opens the web sync dialog only in ACCUEIL_MODIF or RESTAURER, and only when data changed
        // or versionForcer is true; isDataChanged(true) is still called whenever the mode matches.
        if (((MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEIL_MODIF) || (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.RESTAURER)) && ((MobileApplicationContext.getInstance().isDataChanged(true)) || (versionForcer))) {
            WebSynchronizationDialog webSynchronizationDialog = new WebSynchronizationDialog(MyActivity.this, waitForEnd, versionForcer);
            webSynchronizationDialog.show();
        }
    }

    /**
     * Réagir sur une requête d'un listener pour passer sur l'accueil
     */
    public void setSurRetourAccueil() {
        // Forwards a "back to home" request from elsewhere to the home listener, if one is set.
        if (this.surMettreAJourAccueilListener != null) {
            this.surMettreAJourAccueilListener.surRetourSurAccueil();
        }
    }

    /**
     * True between onResume and the end of a normal onPause; updatePending uses it to choose
     * between launching the update screen and recreating.
     */
    private boolean isFront = false ;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        try {
            // Resuming restarts the inactivity timer, so a session left in admin mode still locks
            // after the timeout.
            isFront = true ;

            resetDisconnectTimer();

            // The activity listens to mode changes only while in front, and to updates only when
            // it resumes in ACCUEL.
            MobileApplicationContext.getInstance().registerApplicationModeChanged(this);

            if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEL) {
                MobileApplicationContext.getInstance().registerUpdateListener(this);
            }
            // Wakes the screen and tells the context this activity is resumed.
            MobileApplicationContext.ReveillerEcran(this);
            MobileApplicationContext.activityResumed();

            // On ecoute l'activité sur l'évènement NFC.
            if (mNfcAdapter != null) mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, mNFCTechLists);
            super.onResume();
        }catch (Exception e){

        }
    }

    @Override
    public void onPause() {
        // During profile creation, pausing skips every unregister step: the mode listener stays,
        // isFront stays true and NFC dispatch stays enabled.
        if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.AJOUTER_PROFIL) {
            super.onPause();
            return;
        }

        isFront = false ;
        // Mirrors onResume: stop receiving mode changes, tell the context the activity paused,
        // then release NFC foreground dispatch.
        MobileApplicationContext.getInstance().unregisterApplicationModeChanged(this);
        MobileApplicationContext.activityPaused();

        // Ne plus écouter le NFC.
        if (mNfcAdapter != null) {
            try {
                mNfcAdapter.disableForegroundDispatch(this);
            } catch ( Exception e ) {}
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Update events stop once the activity is no longer visible; onResume or a later ACCUEL
        // mode re-registers.
        MobileApplicationContext.getInstance().unregisterUpdateListener(this);

        boolean bResolved = mResolvingError ;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so CloseMySession cannot run on a destroyed activity; then both
        // listeners registered in onCreate are removed.
        stopDisconnectTimer();
        MobileApplicationContext.getInstance().unregisterWaitCursorChanged(sablierListener);
        MobileApplicationContext.getInstance().unregisterApplicationModeChanged(rendreModeListener);
        super.onDestroy();
    }

    /**
     * Déclenchement lors de la détection d'un nouveau tag NFC
     *
     * @param intent : Intention associé à la détection du TAG
     */
    @Override
    public void onNewIntent(Intent intent) {

        // A "SynchroMontre" extra opens the watch sync; otherwise the intent is treated as a
        // possible NFC tag, and intents without a tag are ignored.
        if ( ( intent.getExtras() != null ) && intent.getExtras().getBoolean("SynchroMontre") ) {
            SynchroniserMontre(true);
        } else {
            String action = intent.getAction();
            // The tag's ID is formatted below; only the NDEF text decides what happens next.
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            String retour = null;

            if (tagFromIntent != null) {
                // Each ID byte becomes two uppercase hex digits followed by a colon; masking with
                // 0xff keeps negative bytes to two digits. Example: bytes 0x04, 0xA1, 0x3C give
                // "04:A1:3C:", and the last colon is stripped next.
                StringBuilder idBuilder = new StringBuilder(tagFromIntent.getId().length * 2);
                for (byte b: tagFromIntent.getId()) {
                    idBuilder.append(String.format("%02x", b & 0xff).toUpperCase());
                    idBuilder.append(":");
                }

                // Drops the trailing colon, leaving "04:A1:3C" in that example.
                String id = idBuilder.toString().substring(0, idBuilder.toString().length() - 1);

                // NDEF messages are read only when the intent carries them; otherwise retour stays
                // null.
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (rawMsgs != null) {
                    try {
                        for (int ii = 0; ii < rawMsgs.length; ii++) {
                            NdefMessage msg = (NdefMessage) rawMsgs[ii];

                            NdefRecord[] records = msg.getRecords();
                            for (int in = 0; in < records.length; in++) {
                                // Only NFC Forum well-known records of type Text are decoded; when
                                // several are present, the last one read wins.
                                if (records[in].getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                                    if(Arrays.equals(records[in].getType(), NdefRecord.RTD_TEXT)) {
                                        byte[] payload = records[in].getPayload();
                                        // Per the NDEF Text record format, bit 7 of the status
                                        // byte selects UTF-8 (0) or UTF-16 (1) and its low six
                                        // bits give the language-code length. Example: payload
                                        // 0x02 'e' 'n' 'H' 'i' is UTF-8 with a 2-byte language
                                        // code, so the text starts at offset 3 and is "Hi".
                                        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                                        int languageCodeLength = payload[0] & 0x3f;
                                        retour = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("TagDispatch", e.toString());
                    }
                }
                // In user home the text starts a matching sequence; in any other mode it goes to
                // the context, even when it is null.
                switch (mCtxt.getMode()) {
                    case ACCUEL: {
                        for (Sequence seq : mCtxt.getSequences().values()) {

                            // A sequence matches only when its NFC value is non-blank and equals
                            // the decoded text exactly, case included.
                            if ((seq.getNFC() != null) && (seq.getNFC().trim().length() > 0) && (seq.getNFC().equals(retour))) {
                                try {
                                    int numNotification = mCtxt.generateNotificationId();

                                    Calendar ttn = Calendar.getInstance();
                                    // The start time is formatted as hours and minutes in the
                                    // device time zone, for example "14:05".
                                    String dateDeNotification = new SimpleDateFormat("HH:mm").format(new Date(ttn.getTimeInMillis())).toString();

                                    Intent iEvtV = new Intent(mCtxt, EvenementVisuel.class);
                                    iEvtV.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    iEvtV.putExtra("TypeEvt", seq.get_Code());
                                    iEvtV.putExtra("NumNotification", numNotification);
                                    iEvtV.putExtra("poDateDemarrage", dateDeNotification);
                                    iEvtV.putExtra("RetourSurAppli", "Oui");
                                    startActivity(iEvtV);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // This break leaves the sequence loop, so only the first matching
                                // sequence is started.
                                break;
                            }
                        }
                    }
                    break;
                    default:
                        // Outside user home, for example while a wizard waits for a tag, the
                        // decoded text is handed to the context's NFC notification.
                        mCtxt.NotifierDetectionNFC(retour);
                }
            }
        }
    }

    /**
     * true shows the user panel and user shortcuts; false shows the admin panel and admin
     * shortcuts.
     */
    public void VerrouillerRaccourcis (Boolean aVerouiller) {
        if (!aVerouiller) {
            rlAdministrateur.setVisibility(View.VISIBLE);
            rlUtilisateur.setVisibility(View.GONE);

            rlRaccourcis.setVisibility(View.VISIBLE);
            rlRaccourcisUsers.setVisibility(View.GONE);
        } else {
            rlAdministrateur.setVisibility(View.GONE);
            rlUtilisateur.setVisibility(View.VISIBLE);

            rlRaccourcis.setVisibility(View.GONE);
            rlRaccourcisUsers.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void applicationModeChanged(MobileApplicationContext.eMode oldMode, MobileApplicationContext.eMode newMode) {
        // Update events are received only in user home: ACCUEL registers, ACCUEIL_MODIF
        // unregisters, and other modes leave registration as it is.
        if (newMode == MobileApplicationContext.eMode.ACCUEL) {
            MobileApplicationContext.getInstance().registerUpdateListener(this);
        } else if (newMode == MobileApplicationContext.eMode.ACCUEIL_MODIF) {
            MobileApplicationContext.getInstance().unregisterUpdateListener(this);
        }
    }

    @Override
    public void updateStart() {
    }

    @Override
    public void updateProgress() {
        // not used
    }

    @Override
    public void updateEnd(int result) {
    }

    @Override
    public void updatePending(int reason) {
        // An update waiting while in front opens the update screen; in the background the activity
        // recreates itself instead.
        if (isFront) {
            UpdateActivity.IntentBuilder.from(MyActivity.this).start();
        } else {
            MyActivity.this.recreate();
        }
    }

    /**
     * Builder for restarting the main screen; its only factory, from(Activity), takes an activity.
     */
    public static class IntentBuilder {
        private Context context;

        private IntentBuilder(Context context) {
            this.context = context;
        }

        public static IntentBuilder from(Activity activity) {
            return new IntentBuilder(activity);
        }

        /**
         * Starts a new main screen, then finishes the calling activity when the context is an
         * activity, which from() always provides.
         */
        public void start() {
            Intent intent = new Intent(context, MyActivity.class);
            context.startActivity(intent);
            if (context instanceof Activity) {
                Activity activityIsFinishing = ((Activity) context);
                activityIsFinishing.finish();
            }
        }
    }



    /**
     * Title and text pair; the fields are package-visible and set only by the constructor.
     */
    private class Event
    {
        String title ;
        String text ;
        public Event(String title, String text)
        {
            super();
            this.title = title ;
            this.text = text ;
        }
    }

    public void AppliquerRetourSurCreationProfil(Integer iDefaultProfil , Boolean bModeAdmin) {
        // Called after the profile wizard. The profile whose ID equals iDefaultProfil becomes the
        // default and every other one is cleared, each being saved; null entries are skipped.
        Profil prf = null;
        //--- Chercher le profil par ID et le rendre actif
        for (Profil pr : MobileApplicationContext.getInstance().ListeDesProfils) {
            if (pr != null) {
                if (pr.getID() == iDefaultProfil.intValue()) {
                    pr.setDefault(true);
                    Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), pr);
                    prf = pr;
                } else {
                    pr.setDefault(false);
                    Profil.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), pr);
                }
            }
        }

        // The context loads the new default before ChargerProfil runs, and ChargerProfil reads
        // profilParDefault, which by now is this same profile.
        MobileApplicationContext.getInstance().ChargerProfil(prf);
        this.ChargerProfil(prf);

        if (this.surMettreAJourAccueilListener != null) {
            this.surMettreAJourAccueilListener.surRetourSurAccueil();
        }

        // When the wizard ran in admin mode, admin mode is restored at once, with no pattern or
        // token request.
        if (bModeAdmin ) {
            rlUtilisateur.setVisibility(View.GONE);
            rlAdministrateur.setVisibility(View.VISIBLE);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            toggleDrawerButton.setImageResource(R.drawable.ic_drawer);

            Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.ModeAdministrateur), Toast.LENGTH_SHORT).show();
            VerrouillerRaccourcis(false);
            if (this.surMettreAJourAccueilListener != null) {
                this.surMettreAJourAccueilListener.surActiverModeAdministrateur();
            }

        }

        // The home fragment under the tag "ACCUEIL" is reused if present; otherwise a new one
        // becomes the root.
        Fragment fragment = getFragmentManager().findFragmentByTag("ACCUEIL");

        if (fragment != null) {
            getFragmentManager().beginTransaction()
                    .show(fragment)
                    .commit();
        } else { changeRoot(new Accueil(), "ACCUEIL"); }

        rlRaccourcis.setVisibility(View.VISIBLE);
        rlRaccourcisUsers.setVisibility(View.GONE);

        // Ends in admin home with the admin shortcut bar showing.
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
    }



    public void ifHuaweiAlert(){
        // A preference in the private file "ProtectedApps" records whether this prompt was
        // dismissed for good.
        final String SHP_KEY = "ProtectedApps";
        SharedPreferences preferences = getSharedPreferences(SHP_KEY, MODE_PRIVATE);
        final String skipMessage = "skipProtectedAppsMessage";
        boolean skipped = preferences.getBoolean( skipMessage, false);

        if (skipped) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();


        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager","com.huawei.systemmanager.optimize.process.ProtectActivity");
        // The prompt appears only if the vendor system-manager activity named in the intent can be
        // resolved; otherwise the skip flag is stored so the check never runs again.
        if (isCallable(intent)) {
            AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
            dontShowAgain.setText(R.string.NePasMontrer);
            // The checkbox writes the skip flag each time it changes; apply() saves
            // asynchronously.
            dontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
                editor.putBoolean(skipMessage, isChecked);
                editor.apply();
            });


            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.warning128)
                    .setTitle(MobileApplicationContext.getInstance().getString(R.string.TitreHuaweiProtectedApps))
                    .setMessage(MobileApplicationContext.getInstance().getString(R.string.MessageProctedApps, MobileApplicationContext.getInstance().getString(R.string.app_name), MobileApplicationContext.getInstance().getString(R.string.app_name)))
                    .setView(dontShowAgain)
                    .setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.ProtectedApps), (dialog, which) -> huaweiProtectedApps())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {

            // With no such activity on the device, the prompt is turned off permanently.
            editor.putBoolean(skipMessage, true);
            editor.apply();
        }
    }

    private boolean isCallable(Intent intent) {
        // True when at least one activity matches with MATCH_DEFAULT_ONLY, meaning the intent
        // could be launched.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void huaweiProtectedApps() {
        try {
            // Opens the vendor screen through the "am start -n" shell command rather than
            // startActivity.
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 on, the command targets the current user through "--user" and the
                // serial from getUserSerial; exec starts the command without waiting, and
                // IOException is ignored.
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    private String getUserSerial() {
        // With no user service, an empty serial is returned.
        Object userManager = getSystemService(USER_SERVICE);
        if (null == userManager){ return "";}
        try {
            // Reflection calls Process.myUserHandle() and then
            // UserManager.getSerialNumberForUser(handle); any reflection failure falls through to
            // an empty string.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle");
            // For a static method the receiver passed to invoke is ignored, so passing
            // Process.class does no harm.
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        // Reached only after a caught reflection failure.
        return "";
    }

    @Override
    public void onUserInteraction(){
        // Every touch or key event restarts the inactivity countdown.
        resetDisconnectTimer();
        Log.d(TAG, "onUserInteraction: ");
    }

    public void resetDisconnectTimer(){
        // Removing before posting keeps at most one pending callback, so the lock fires
        // DISCONNECT_TIMEOUT ms after the last interaction; an interaction at time t moves the
        // lock to t + 300000 ms.
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallback);
    }
}
