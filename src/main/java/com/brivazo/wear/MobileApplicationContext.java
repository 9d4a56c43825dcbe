/*
 * Keeps the app-wide state and drives the alarm flow. onCreate opens the SQLite store, loads
 * profiles, sequences and alerts into a Planificateur, and registers local broadcast receivers.
 * Alarms from the system alarm manager and beacon detections post a notification under a fresh id
 * and open the EvenementVisuel screen, or queue a five-minute reminder when that screen is already
 * open. Sync broadcasts reload the data. The current eMode decides whether the planner and
 * receivers are active. Listener lists let screens follow mode changes, updates, home refresh and
 * wait-cursor requests.
 */
package com.brivazo.wear;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.application.taf.wear.BuildConfig;
import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.AppInfo;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.bdd.BddSqlite;
import com.application.taf.wear.commun.planification.Alerte;
import com.application.taf.wear.commun.planification.Planificateur;
import com.application.taf.wear.commun.planification.PresenceBeacon;
import com.application.taf.wear.commun.utils.DateUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brivazo.common.InterfaceContext;
import com.brivazo.common.deployment.DeployVersion;
import com.brivazo.common.i18n.DateI18n;
import com.brivazo.common.media.MediaManager;
import com.brivazo.common.synchronization.bluetooth2.DetectConnectionBluetoothManager;
import com.brivazo.common.synchronization.bluetooth2.DetectConnectionBluetoothReceiver;
import com.brivazo.common.synchronization.web.AlarmWebSynchronizationManager;
import com.brivazo.common.synchronization.web.AlarmWebSynchronizationReceiver;
import com.brivazo.common.synchronization.web.WebSynchronizationService;
import com.brivazo.common.systeme.MyConnectivity;
import com.brivazo.common.systeme.MySettings;
import com.brivazo.common.systeme.SystemAlarmManager;
import com.brivazo.common.systeme.SystemAlarmReceiver;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.ActivityError;
import com.brivazo.wear.activities.EvenementVisuel;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.StepperProfil.StepperProfilDemarrage;
import com.brivazo.wear.log.LogConfiguration;
import com.brivazo.wear.services.SetToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements PresenceBeacon.BeaconDetecte, so the PresenceBeacon built in ChargerPlanning can call
 * surBeaconDetecte on this object. Reset and surBeaconDetecte are the interface overrides here.
 */
public class MobileApplicationContext extends android.app.Application implements PresenceBeacon.BeaconDetecte, InterfaceContext
{
    /* GESTION Interface */
    private final String TAG = "MobileApplicationContext";
    /**
     * Channel id and name used by createNotificationEndDelay and createAlarmNotification. The
     * other notification methods build a channel with the same id from local literals, so every
     * notification here goes through one channel.
     */
    private final String channelId = "channel-01";
    private final String channelName = "Notifications BrivaZo";

    /**
     * Static flag set by activityResumed and cleared by activityPaused. It starts false and means
     * something only if screens call both from their lifecycle.
     */
    private static boolean activityVisible;
    public Profil profilSVG;
    public Sequence sequenceSVG;
    public Alerte alerteSVG;

    public StepperProfilDemarrage.eChoixProfil choix = StepperProfilDemarrage.eChoixProfil.eNouveau;
    public long prisePhoto = 0;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }
    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Adds window flags so the given activity shows over the lock screen, dismisses a non-secure
     * keyguard and turns the screen on. Any exception, such as one from a missing window, is
     * printed and swallowed.
     */
    public static void ReveillerEcran(Activity obj) {
        try {
            Window window = obj.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the placeholder profile lazily on the first call, with id -1, a new random UUID and
     * the default H24 parameters. Later calls return the same object, because the public field
     * keeps it until something outside reassigns it.
     */
    public Profil getProfilSvg() {
        if (profilSVG == null)
            profilSVG = new Profil(-1, "", true, true, true, true,null, null, null, null, null, null, null, null, null, null,
                    false, true, false, false, null, true, null, null, null, null, null, null,
                    0, UUID.randomUUID().toString(), true, Profil.paramDefaultH24, Color.BLUE,"");
        return profilSVG;
    }

    /*
     * GESTION DU VIBREUR
     */
    private Vibrator mVibrator;

    /**
     * Singleton
     */
    private static MobileApplicationContext instance;


    /**
     * Returns the object stored at the very start of onCreate. It is null before onCreate runs.
     */
    public static MobileApplicationContext getInstance() {
        return instance;
    }

    /**
     * Rebuilt over the new store each time Charger or ChargerPlanning reopens the database.
     * ChargerPlanning reads the stored push token from it.
     */
    private AppInfo appInfo;
    public AppInfo getAppInfo() {return appInfo;}

    public Vibrator getVibrator() {
        return mVibrator;
    }

    /**
     * Screen states of the app. setMode acts only on ACCUEL and ACCUEIL_MODIF. ChargerPlanning,
     * ChargerProfil and TimeReceiver also test for ACCUEL to decide whether the planner runs.
     * Every other value only changes Mode and notifies listeners.
     */
    public enum eMode {
        INIT, ACCUEL, ACCUEIL_MODIF, ACCUEIL_VERROU_ADMIN, AJOUTER_PROFIL, PARAM_AVANCE,
        LISTE_SEQUENCE, LISTE_SEQUENCE_SUPPRIMER, LISTE_SEQUENCE_AJOUTER, LISTE_SEQUENCE_MODIFIER, LISTE_SEQUENCE_MODIFIER_ETAPES, LISTE_SEQUENCE_SELECTION,
        DETAIL_SEQUENCE, DETAIL_SEQUENCE_MODIF_ALARME,
        DETAIL_ALERTE_PLANNING,
        LISTE_ALERTE, LISTE_ALERTE_AJOUTER, LISTE_ALERTE_MODIFIER, LISTE_ALERTE_SUPPRIMER, DETAIL_ALERTE, DETAIL_ALERTE_SAISIE_HEURE, DETAIL_ALERTE_NOUVEL_SEQUENCE,
        LISTE_ETAPE, LISTE_ETAPE_AJOUTER, LISTE_ETAPE_MODIFIER_DUREE, LISTE_ETAPE_MODIFIER_IMAGE, LISTE_ETAPE_SUPPRIMER_ETAPE, LISTE_ETAPE_JOUER_SON, LISTE_ETAPE_MONTER_ETAPE, LISTE_ETAPE_DESCENDRE_ETAPE,
        INFORMATION, RECHERCHE_BEACON, RESTAURER, RESTAURER_PATIENTER, BACKUP, CHANGEMENT_PASSWORD, CHANGEMENT_HEURE,
        AJOUTER_ALERTE_PLANNING,
        WIZARD_SEQ_000,
        WIZARD_SEQ_001,
        WIZARD_SEQ_002,
        WIZARD_SEQ_003,
        WIZARD_SEQ_010,
        WIZARD_SEQ_011,
        WIZARD_SEQ_012
    }

    /**
     * Starts at INIT, so the Charger call in onCreate builds the planner inactive. The planner
     * becomes active only after a reload made while Mode is ACCUEL.
     */
    private eMode Mode = eMode.INIT;

    public eMode getMode() {
        return Mode;
    }

    /**
     * Does nothing, not even notify, when the new mode equals the current one. The side effects
     * run before Mode is assigned. The listeners then get both values, and getMode already returns
     * the new one when they are called.
     */
    public void setMode(eMode nouveau) {

        final eMode ancien = Mode;
        if (nouveau != ancien) {
            switch (nouveau) {
                // Entering home stops both alarm managers, then restarts system alarms only if the
                // default profile's planning is active. Web sync restarts only if that profile is
                // synchronizable. In each case the matching receiver is registered before its
                // manager starts.
                case ACCUEL:
                    SystemAlarmManager.stop();
                    AlarmWebSynchronizationManager.stop();
                    // The receivers are unregistered before they may be registered again, so neither
                    // is registered twice. Unregistering a receiver that is not registered does
                    // nothing in LocalBroadcastManager.
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(displayAlarmReceiver);
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(synchronizationReceiver);
                    // A null default profile leaves both managers stopped and both receivers
                    // unregistered.
                    if (profilParDefault() != null) {
                        if(profilParDefault().isPlanningActif()) {
                            LocalBroadcastManager.getInstance(this).registerReceiver(displayAlarmReceiver,
                                    new IntentFilter("com.brivazo.systemalarmmanager.broadcast"));
                            SystemAlarmManager.startNow();
                        }
                        if (profilParDefault().isSynchronizable()) {
                            Log.d("MobileContext", "isSynchronizable");
                            LocalBroadcastManager.getInstance(this).registerReceiver(synchronizationReceiver,
                                    new IntentFilter("com.brivazo.synchronization.updatestatus"));
                            AlarmWebSynchronizationManager.start();
                        }
                        else
                            Log.d("MobileContext", "Not isSynchronizable");
                    }
                    break;
                // Stops both managers and drops both receivers. No alarm or sync broadcast reaches
                // this object until setMode(ACCUEL) registers them again.
                case ACCUEIL_MODIF:
                    SystemAlarmManager.stop();
                    AlarmWebSynchronizationManager.stop();
                    LOGGER.trace("UnRegister DisplayAlarmReceiver");
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(displayAlarmReceiver);
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(synchronizationReceiver);
                    break;

            }
            Mode = nouveau;

            notifyChangeMode(ancien, nouveau);

        }
    }

    /**
     * Reads Settings.Secure.ANDROID_ID. onCreate hands it to the web sync intent builder, and
     * ChargerPlanning hands it to SetToken.
     */
    public String getIDMateriel() {
        @SuppressLint("HardwareIds") String s = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return s;
    }

    /**
     * Current version number. isDataChanged treats any item whose version equals it as modified
     * and stamps it on save. SynchronizationReceiver sets it to the repository version when a
     * newer one is announced.
     */
    private Integer version = 0;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Public list of all loaded profiles. Charger clears and replaces it, and profilParDefault
     * reads it on every call.
     */
    public List<Profil> ListeDesProfils;

    public BddSqlite getBdd() {
        return bdd;
    }

    /**
     * The site is stored in the private MyPref file. The default argument applies only when the
     * key is missing, which InitialiserSettings prevents from the first start on.
     */
    public String getWebSiteSynchro() {
        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return settings.getString("SiteSynchro","synchro.example");
    }
    /**
     * commit writes synchronously and blocks the caller until the preference file is written.
     */
    public void setWebSiteSynchro(String SiteSynchro) {
      SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("SiteSynchro",SiteSynchro);
      editor.commit();
    }

    private MediaManager mediaManager;

    /**
     * Compares the version of the default profile, of every sequence and step, and of every
     * planner alert with getVersion. Any match counts as a change, and so does AOP.isVersionExist
     * returning true for this profile. The default profile must exist, since its version is read
     * without a null check. Example: with getVersion at 7, one step at 7 makes the result true
     * even when everything else is at 6.
     */
    public boolean isDataChanged(boolean save) {

        // The Handler binds to the calling thread's Looper, so this method must run on a thread
        // that has one, or the constructor throws. Both toasts are posted through it.
        final Handler uiHandler = new Handler();

        boolean ret = false;
        /*
         * Un élément est considéré comme modifié lorsque sa version est égale
         * au numéro de version courant de l'application.
         */
        Profil profil = profilParDefault();
        if (profil.getVersion().equals(getVersion())) {
            ret = true;
        }

        for (Sequence sequence: Sequences()) {

            if (sequence.getVersion().equals(getVersion())) {
                ret = true;
            } // fin si
            for (Etape etape: sequence.getEtapes()) {
                if (etape.getVersion().equals(getVersion())) {
                    ret = true;
                } // fin si
            } // fin pour
        } // fin pour
        if (getPlanificateur() != null) {


            for (Alerte alerte: getPlanificateur().getAlertes()) {
                if (alerte.getVersion().equals(getVersion())) {
                    ret = true;
                } // fin si
            } // fin pour
            // Checked only when a planner exists, like the alert loop just above.
            if (AOP.isVersionExist(bdd, profilParDefault().getID(), getVersion())) {
                ret = true;
            } // fin si
        } // fin si

        // Saving stamps and writes every profile, sequence, step and alert, not only the modified
        // ones. The save loop writes the planner's alerts only when a planner exists.
        if (ret && save) {

            /*
             * Chaque élément reçoit le numéro de version de l'application
             * puis est enregistré directement en base.
             */

            profil.setVersion(getVersion());
            // getBddParam returns the same bdd, so every write goes to the store opened by the
            // last Charger or ChargerPlanning.
            Profil.Enregistrer(getBddParam(), profil);

            for (Sequence sequence: Sequences()) {

                sequence.setVersion(getVersion());
                Sequence.Enregistrer(getBddParam(), profil, sequence);
                for (Etape etape : sequence.getEtapes()) {

                    etape.setVersion(getVersion());
                    etape.EnregistrerInfoComplementaire(getBddParam(), sequence);
                } // fin pour
            } // fin pour
            if (getPlanificateur() != null) {
                for (Alerte alerte : getPlanificateur().getAlertes()) {
                    alerte.setVersion(getVersion());
                    Alerte.Enregistrer(getBddParam(), alerte, profil);
                } // fin pour
            } // fin si
            // The toast is posted rather than shown inline, so it appears after this method has
            // returned its result.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MobileApplicationContext.this,
                            getString(R.string.ModificationDetectee),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MobileApplicationContext.this, getString(R.string.AucuneModification),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        return ret;
    }

    public Planificateur getPlanificateur() {
        return planificateur;
    }

    public PresenceBeacon getPresenceBeacon() {
        return presenceBeacon;
    }

    public BddSqlite getBddParam() {
        return bdd;
    }

    /**
     * Delegates to the planner, which exists only after ChargerPlanning has built it.
     */
    public Planificateur.Occurence get_ProchainEvt() {
        return planificateur.prochainEvenementADeclanche();
    }

    /**
     * Sequences keyed by the decimal string of their number. DisplayAlarmReceiver and
     * MettreEnRappel look entries up with Integer.toString, so keys must keep that form.
     */
    private HashMap<String, Sequence> sequences;

    public HashMap<String, Sequence> getSequences() {
        return sequences;
    }

    public void setSequences(HashMap<String, Sequence> sequences) {
        this.sequences = sequences;
    }

    private BddSqlite bdd = null;
    private Planificateur planificateur;
    private PresenceBeacon presenceBeacon;

    /**
     * Last sequence raised by a beacon. surBeaconDetecte skips a detection with the same code, and
     * Reset and ChargerPlanning clear it so the next detection fires.
     */
    private Sequence EvtSequencePrecedenteBeacon = null;

    private static int updateNotificationId = 1;
    /**
     * Last notification id handed out. CancelAllAlarmNotifications also uses it as the upper bound
     * of the ids it walks.
     */
    private int iIDNotification = 0;

    /**
     * Synchronized, so callers on different threads never get the same id. Ids run 1, 2, 3 and so
     * on. At Integer.MAX_VALUE the counter resets to 0 and the next id is 1 again, so ids stay
     * positive and never collide with the -1 of the presence notification.
     */
    public synchronized int generateNotificationId() {
        if(iIDNotification == Integer.MAX_VALUE){
            iIDNotification = 0;
        }
        return ++iIDNotification;
    }

    /**
     * Returns a new sorted list on each call, so callers can change it without touching the map. A
     * French Collator at PRIMARY strength ignores case and accents, so "Ecole" and "école" compare
     * equal. Null titles compare as empty strings and come first. An unset map gives an empty
     * list.
     */
    public List<Sequence> Sequences() {
        if (getSequences() != null) {
            ArrayList<Sequence> listeSequences = null;
            listeSequences = new ArrayList<Sequence>(getSequences().values());
            Collections.sort(listeSequences,new Comparator<Sequence>(){
                public int compare(Sequence obj1, Sequence obj2){
                    Collator nameCollator = Collator.getInstance(Locale.FRENCH);
                    nameCollator.setStrength(Collator.PRIMARY);

                    String s1 = "";
                    if (obj1.get_Titre() != null) {
                        s1 = obj1.get_Titre().toString();
                    }

                    String s2 = "";
                    if (obj2.get_Titre() != null) {
                        s2 = obj2.get_Titre().toString();
                    }
                    return (nameCollator.compare(s1,s2));
                }
            });
            return listeSequences;
        }
        else {
            return new ArrayList<Sequence>();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context passed in may be a non-activity
     * context such as this Application.
     */
    public void OuvrirActivitePrincipale(Context p_context) {

        Intent principale = new Intent(p_context, MyActivity.class);
        principale.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        p_context.startActivity(principale);

    }

    public boolean isAfficherProchaineAlerte() {
        return profilParDefault().isAfficherProchaineAlerte();
    }
    
    /**
     * Resolved from ListeDesProfils on every call. Code here that needs the profile several times
     * calls this again each time, so a reload in between changes what it sees.
     */
    public Profil profilParDefault() {
        return Profil.getProfilParDefault(ListeDesProfils);
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    /**
     * True while a PresenceBeacon exists. ChargerPlanning creates one only with a Bluetooth
     * adapter, API 21 or later, an active planning and at least one beacon sequence.
     */
    public boolean estEntrainDeRechercherDesBeacon() {
        return presenceBeacon != null;
    }

   /**
    * Latitude is stored as a string in the private Picto preferences. A missing key makes
    * parseDouble throw on null, and a malformed value throws too. Both exceptions are caught, so
    * the result is null.
    */
   public Double getLatitude() {
        Double latitude = null;
        try {
            SharedPreferences settings = getSharedPreferences("Picto", Context.MODE_PRIVATE);
            latitude = Double.parseDouble(settings.getString("Latitude", null));
        } catch (Exception ex) {
        }
        return latitude;
    }
    /**
     * A missing dateAccesGPS reads as 0, so the result is a Calendar at the Unix epoch rather than
     * null.
     */
    public Calendar getDerniereAccesGPS()
    {
        Calendar derniere=null;

        try
        {
            SharedPreferences settings = getSharedPreferences("Picto", Context.MODE_PRIVATE);
            Long Date= settings.getLong("dateAccesGPS",0);
            derniere=Calendar.getInstance();
            derniere.setTimeInMillis(Date);
        } catch (Exception ex) {
        }
        return derniere;
    }
    /**
     * Same storage and failure rules as getLatitude.
     */
    public Double getLongitude() {
        Double longitude = null;
        try {
            SharedPreferences settings = getSharedPreferences("Picto", Context.MODE_PRIVATE);
            longitude = Double.parseDouble(settings.getString("Longitude", null));
        } catch (Exception ex) {
        }
        return longitude;
    }

    /**
     * Writes the default site only when the key is absent, so a value set through
     * setWebSiteSynchro survives restarts.
     */
    private void InitialiserSettings() {
        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        if (!settings.contains("SiteSynchro")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("SiteSynchro","synchro.example");
            editor.commit();
        }
    }

    private final Logger LOGGER = LoggerFactory.getLogger(MobileApplicationContext.class);

    /**
     * Sets instance first, so code reached from here through getInstance finds this object.
     * Logging is configured before the first LOGGER call, and preferences are imported before the
     * sync site is logged. The alarm managers are initialised before Charger and before any
     * setMode call can start or stop them. super.onCreate runs last.
     */
    @Override
    public void onCreate() {
        instance = this;


        mediaManager = new MediaManager(this, new File(getApplicationInfo().dataDir, "databases"));

        // The sync intent builder receives the device id and the stored position once, here at
        // start-up.
        WebSynchronizationService.IntentBuilder.setIDMateriel(getIDMateriel());
        WebSynchronizationService.IntentBuilder.setLatitude(getLatitude());
        WebSynchronizationService.IntentBuilder.setLongitude(getLongitude());

        MyConnectivity.setAutoDisconnect(false);

        InitialiserSettings();

        LogConfiguration.setupLog(this);

        MySettings.importPrefs(this);
        Log.e("MySettings","Site de synchro : " + getWebSiteSynchro());

        LOGGER.info("Starting broadcast status for evenementvisuel");
        // Stays registered for the whole process, so EvenementVisuelStatus follows every status
        // broadcast from the visual event screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusEvenementVisuelReceiver,
                new IntentFilter("com.brivazo.evenementvisuel.status"));

        // le code suivant intercepte les exceptions non gérées, affiche l'écran
        // d'erreur et enregistre l'erreur dans le fichier de log

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Prints the trace, starts the error screen in a fresh task with the trace text in its
            // extras, logs the error and then ends the process with status -1. The activity start
            // is requested before exit is called.
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                StringWriter stringWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stringWriter));

                Intent errorIntent = new Intent(MobileApplicationContext.this, ActivityError.class);
                errorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                errorIntent.putExtra("Objet", "Erreur");
                errorIntent.putExtra("Corps", stringWriter.toString());
                errorIntent.putExtra("Courriel", "erreur@mail.example");
                startActivity(errorIntent);
                LOGGER.error(thread.getName() + ">> Uncaught Exception << ", ex);
                System.exit(-1);
            }
        });

        LOGGER.info("-------------------------------------------");
        LOGGER.info("enter onCreate()");
        LOGGER.info("-------------------------------------------");
        // Both alarm managers must be initialised before setMode calls their start or stop
        // methods.
        SystemAlarmManager.initWith(this, SystemAlarmReceiver.class);

        AlarmWebSynchronizationManager.initWith(this, AlarmWebSynchronizationReceiver.class);

        DateI18n.init(this);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        Singleton.context= this;

        // Registered at start-up. setMode(ACCUEL) and setMode(ACCUEIL_MODIF) unregister it first,
        // so it is never registered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.displayAlarmReceiver,
                new IntentFilter("com.brivazo.systemalarmmanager.broadcast"));
        try {
            Charger();
            if (BuildConfig.DEPLOY_VERSION == DeployVersion.DEVELOPMENT)
            {

            }
            // A check against the sync server is started only when the default profile carries a
            // sync profile id.
            if ((profilParDefault() != null))
            {
                if (profilParDefault().getIDProfilSynchro() != null)
                   startService(WebSynchronizationService.IntentBuilder
                        .toCheck(this).build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onCreate();
        LOGGER.info("exit onCreate()");
    }

    /**
     * Reloads everything from storage. It reopens the store, reloads the profile list and then
     * calls ChargerPlanning for the default profile. Each step has its own try, so a failing step
     * does not stop the next. ChargerPlanning opens the store a second time.
     */
    public void Charger() {
        try {
            if (bdd != null) {
                bdd.close();
                bdd = null;
            }
            bdd = new BddSqlite(this);
            appInfo = new AppInfo(bdd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // The old list is cleared before it is replaced, so any caller still holding the old
            // list sees it empty.
            if (ListeDesProfils != null) {
                ListeDesProfils.clear();
            }
            ListeDesProfils = Profil.ChargerProfils(bdd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            ChargerPlanning(profilParDefault());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // fin Charger

    /**
     * Rebuilds the planner and the beacon watcher for the given profile. The old planner and
     * watcher are stopped before new ones are made, so two planners never run at once. The planner
     * is active only when Mode is ACCUEL and the profile's planning is on. A null profile fails
     * inside the try and leaves planificateur and presenceBeacon null.
     */
    public void ChargerPlanning(Profil profil) {
        EvtSequencePrecedenteBeacon = null;
        if (bdd != null) {
            bdd.close();
            bdd = null;
        }
        bdd = new BddSqlite(this);
        appInfo = new AppInfo(bdd);
        try {
            if (planificateur != null) {
                planificateur.Arreter();
                planificateur = null;
            }
            if (presenceBeacon != null) {
                // Arreter is called only on API 21 or later, the same level below which no
                // PresenceBeacon is ever created.
                if (Build.VERSION.SDK_INT >= 21) {
                    presenceBeacon.Arreter();
                }
                presenceBeacon = null;
            }
            sequences = bdd.ChargerSequences(profil);
            List<Alerte> alertes = bdd.chargerPlanningAlerte(sequences, profil.getID());
            LOGGER.trace("ChargerPlanning {}", getMode());
            if (getMode() == eMode.ACCUEL) {
                planificateur = new Planificateur(alertes, profil.isPlanningActif());
            } else {
                planificateur = new Planificateur(alertes, false);
            }
            // Called for its side effect: it writes default.jpg if absent, so the notification
            // code can fall back to that image.
            getPathDefaultImage();
            if (BluetoothAdapter.getDefaultAdapter() != null && Build.VERSION.SDK_INT >= 21 && profil.isPlanningActif()
                    && Sequence.ContientUneBaliseSequence(sequences.values())) {
                presenceBeacon = new PresenceBeacon(new ArrayList<Sequence>(sequences.values()), this, 30000, true);
            }
            if (profilParDefault() != null && profilParDefault().getIDProfilSynchro() != null) {
                // Without a stored token, the app subscribes to the MajProfil topic and asks
                // Firebase for a token. With a token, SetToken sends it with the profile login and
                // the device id. From API 11 it runs on the thread pool executor, so it runs
                // alongside other AsyncTasks.
                if (appInfo.getToken() == null) {
                    try {
                        FirebaseMessaging.getInstance().subscribeToTopic("MajProfil");
                        FirebaseInstanceId.getInstance().getToken();
                    } catch (Exception ex) {
                        Log.d("MobileApplicationContext", "Firebase not implemeted");
                    }
                } else {
                    try {
                        SetToken setToken = new SetToken(profilParDefault().getLogin(), profilParDefault().getMdp(),
                                getIDMateriel(), appInfo.getToken());
                        if (Build.VERSION.SDK_INT >= 11) {
                            setToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
                        } else {
                            setToken.execute(new JSONObject[0]);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // fin ChargerPlanning

    /**
     * Forgets the last beacon-triggered sequence, so the next detection fires even for the same
     * sequence.
     */
    @Override
    public void Reset() {
        EvtSequencePrecedenteBeacon = null;
    }

    /**
     * Formats the current time as HH:mm and gives the same id to the notification and the screen,
     * so the screen can cancel that notification. Sound is always on, with no step or delay.
     * Example: beacon detections for codes 3, 3, 5, 3 fire for the first 3, for the 5 and for the
     * last 3.
     */
    @Override
    public void surBeaconDetecte(Sequence sequence) throws InterruptedException {
        // on ne déclenche pas deux fois de suite pour la même séquence
        if (EvtSequencePrecedenteBeacon == null || EvtSequencePrecedenteBeacon.get_Code() != sequence.get_Code()) {
            EvtSequencePrecedenteBeacon = sequence;
            String heure = new SimpleDateFormat("HH:mm").format(new Date(Calendar.getInstance().getTimeInMillis())).toString();
            int num = generateNotificationId();
            createAlarmNotification(num, EvtSequencePrecedenteBeacon, null, null, heure, false, true);
            LOGGER.trace("BeaconDetecte : Create Indent for EvenementVisuel.class");
            OuvrirEvenementVisuel(num, heure, EvtSequencePrecedenteBeacon, null, null, false, false, true);
        }
    } // fin surBeaconDetecte

    /**
     * Shows the HH:mm of the scheduled time taken from calendrier, not of the current time. It
     * then posts the notification and opens the screen under one shared id.
     */
    public void afficherAlarme(Sequence sequence, Etape etape, Integer delai, Calendar calendrier, boolean sonActif) {
        LOGGER.trace("Enter afficherAlarme");
        int num = generateNotificationId();
        String heure = new SimpleDateFormat("HH:mm").format(new Date(calendrier.getTimeInMillis())).toString();
        createAlarmNotification(num, sequence, etape, delai, heure, false, sonActif);
        LOGGER.trace("Afficher Alarme : Create Indent for EvenementVisuel.class");
        OuvrirEvenementVisuel(num, heure, sequence, etape, delai, false, false, sonActif);
        LOGGER.trace("Exit afficherAlarme");
    } // fin afficherAlarme

    /**
     * Posts an end-of-delay notice under the given id. It has no tap action and is not ongoing, so
     * it only informs. The large icon is the sequence image when that file exists and loads,
     * otherwise default.jpg.
     */
    public void createNotificationEndDelay(int num, Sequence sequence, String heure) {
        LOGGER.trace("Afficher Alarme : create Notification Intent");
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not change its importance or sound, so this
        // call can be repeated on every notification.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        Bitmap largeIcon = null;
        if (sequence.getFullCheminImage() != null && new File(sequence.getFullCheminImage()).exists()) {
            LOGGER.trace("Afficher Alarme : Read getSequence image " + sequence.getFullCheminImage());
            largeIcon = Singleton.loadFromFile(sequence.getFullCheminImage());
            if (largeIcon == null) {
                LOGGER.trace("loadFromFile return null");
            }
        }
        if (largeIcon == null) {
            LOGGER.trace("Afficher Alarme : Use default getSequence image " + getPathDefaultImage().getName());
            largeIcon = Singleton.loadFromFile(getPathDefaultImage().getAbsolutePath());
            if (largeIcon == null) {
                LOGGER.trace("loadFromFile return null");
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"channel-01")
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(heure + " - " + sequence.get_Titre())
                .setContentText(getText(R.string.AlerteTerminee))
                .setSmallIcon(R.drawable.logopictotask)
                .setLargeIcon(largeIcon)
                .setLights(ContextCompat.getColor(this, R.color.colorLed), 1500, 1000)
                .setOngoing(false);

        Notification notif = builder.build();
        LOGGER.trace("Afficher Alarme : NotificationManagerCompat");
        NotificationManagerCompat.from(this).notify(num, notif);
    } // fin createNotificationEndDelay

    /**
     * Builds the tap intent for EvenementVisuel with the same extras as OuvrirEvenementVisuel
     * except RetourSurAppli. It posts the notification under num and then tells the alarm
     * listeners. Any exception is logged and swallowed, and num is returned either way, so callers
     * cannot tell whether anything was shown.
     */
    public int createAlarmNotification(int num, Sequence sequence, Etape etape, Integer delai, String heure,
                                       boolean rappelActif, boolean sonActif) {
        try {
            LOGGER.trace("Afficher Alarme : create Notification Intent");
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(this, EvenementVisuel.class);
            intent.putExtra("TypeEvt", sequence.get_Code());
            intent.putExtra("NumNotification", num);
            intent.putExtra("poDateDemarrage", heure);
            if (etape != null) {
                intent.putExtra("NumEtape", etape.getID());
            }
            if (delai != null) {
                intent.putExtra("delai", delai);
            }
            intent.putExtra("Rappel", rappelActif);
            intent.putExtra("SonActif", sonActif);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            LOGGER.trace("Afficher Alarme : Init notification icon");
            Bitmap largeIcon = null;
            if (sequence.getFullCheminImage() != null && new File(sequence.getFullCheminImage()).exists()) {
                LOGGER.trace("Afficher Alarme : Read getSequence image " + sequence.getFullCheminImage());
                largeIcon = Singleton.loadFromFile(sequence.getFullCheminImage());
                if (largeIcon == null) {
                    LOGGER.trace("loadFromFile return null");
                }
            }
            if (largeIcon == null) {
                LOGGER.trace("Afficher Alarme : Use default getSequence image " + getPathDefaultImage().getName());
                largeIcon = Singleton.loadFromFile(getPathDefaultImage().getAbsolutePath());
                if (largeIcon == null) {
                    LOGGER.trace("loadFromFile return null");
                }
            }

            LOGGER.trace("Afficher Alarme : Read Notification Builder");
            // Using num as the request code keeps one PendingIntent per notification.
            // FLAG_UPDATE_CURRENT replaces the extras when a num is reused after the counter wraps
            // or after CancelAllAlarmNotifications resets it.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, num, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"channel-01")
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(heure + " - " + sequence.get_Titre())
                    .setContentText(new String(sequence.get_Detail()))
                    .setSmallIcon(R.drawable.logopictotask)
                    .setLargeIcon(largeIcon)
                    .setLights(ContextCompat.getColor(this, R.color.colorLed), 1500, 1000)
                    .setContentIntent(pendingIntent);

            Notification notif = builder.build();
            LOGGER.trace("Afficher Alarme : NotificationManagerCompat");
            NotificationManagerCompat.from(this).notify(num, notif);
            // Listeners hear of the alarm only after it is posted. An exception earlier in the try
            // skips them.
            NotifierAlarme();
        } catch (Exception ex) {
            LOGGER.error("AfficherAlarme", ex);
        }
        return num;
    } // fin createAlarmNotification

    /**
     * Starts the visual event screen directly from the application context, hence NEW_TASK.
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep it out of the back stack and the recents list.
     * Extras carry the sequence code, notification id, time text, optional step id and delay, and
     * the reminder and sound flags.
     */
    public void OuvrirEvenementVisuel(int num, String heure, Sequence sequence, Etape etape, Integer delai,
                                      boolean retourSurAppli, boolean rappelActif, boolean sonActif) {
        Intent intent = new Intent(this, EvenementVisuel.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("TypeEvt", sequence.get_Code());
        intent.putExtra("NumNotification", num);
        intent.putExtra("poDateDemarrage", heure);
        if (etape != null) {
            intent.putExtra("NumEtape", etape.getID());
        }
        if (delai != null) {
            intent.putExtra("delai", delai);
        }
        if (retourSurAppli) {
            intent.putExtra("RetourSurAppli", "Oui");
        }
        intent.putExtra("Rappel", rappelActif);
        intent.putExtra("SonActif", sonActif);
        LOGGER.trace("Afficher Alarme : StartActivity");
        startActivity(intent);
    } // fin OuvrirEvenementVisuel

    /**
     * Saves the profile and rebuilds only the planner, using the sequences already in memory.
     * Unlike ChargerPlanning, it neither reloads sequences nor touches the beacon watcher. All
     * alarm notifications are cancelled first, which also drops pending reminders. With no
     * sequences loaded, alertes stays null and is passed to Planificateur as is.
     */
    public void ChargerProfil(Profil profil) {
        CancelAllAlarmNotifications();
        Profil.Enregistrer(bdd, profil);
        if (planificateur != null) {
            planificateur.Arreter();
        }
        List<Alerte> alertes = null;
        try {
            if (sequences != null && sequences.size() > 0) {
                alertes = bdd.chargerPlanningAlerte(sequences, profil.getID());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (getMode() == eMode.ACCUEL) {
            planificateur = new Planificateur(alertes, profil.isPlanningActif());
        } else {
            planificateur = new Planificateur(alertes, false);
        }
    } // fin ChargerProfil

    /**
     * Each receiver is created once, so the register and unregister calls always refer to the same
     * objects.
     */
    private DisplayAlarmReceiver displayAlarmReceiver = new DisplayAlarmReceiver();
    private SynchronizationReceiver synchronizationReceiver = new SynchronizationReceiver();
    private StatusEvenementVisuelReceiver statusEvenementVisuelReceiver = new StatusEvenementVisuelReceiver();

    /**
     * True while the visual event screen reports itself open. DisplayAlarmReceiver and the
     * reminder runnables read it so they do not open a second screen.
     */
    private boolean EvenementVisuelStatus = false;

    public boolean isEvenementVisuelStatus() {
        return EvenementVisuelStatus;
    }

    public void setEvenementVisuelStatus(boolean evenementVisuelStatus) {
        EvenementVisuelStatus = evenementVisuelStatus;
    }

    private class StatusEvenementVisuelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // An intent without the status extra leaves the flag unchanged.
            if (intent.hasExtra("status")) {
                boolean status = intent.getBooleanExtra("status", false);
                setEvenementVisuelStatus(status);
            }
        }
    }

    /**
     * Reloads all data only when Mode is ACCUEL, and always asks the home screen to refresh.
     */
    private class TimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (getMode() == eMode.ACCUEL) {
                    Charger();
                }
                notifyDemandeRefreshAccueil();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reçoit les alarmes diffusées par le gestionnaire d'alarmes système.
     */
    private class DisplayAlarmReceiver extends BroadcastReceiver {



        /**
         * Reads sequenceId, alerteID, scheduledOn in milliseconds, and the wakeUp and ending
         * flags. A normal alarm needs both the sequence and the matching planner alert, while
         * wakeUp needs only the sequence. wakeUp shows the advance notice under a wake lock, and
         * ending posts the end notice. Otherwise the alarm opens the screen, or, when the screen
         * is already open, it posts a notification flagged as a reminder and may queue a reminder.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Sequence sequence = null;

            int sequenceId = intent.getIntExtra("sequenceId", -1);
            int alerteId = intent.getIntExtra("alerteID", -1);
            long scheduledOn = intent.getLongExtra("scheduledOn", 0L);
            boolean wakeUp = intent.getBooleanExtra("wakeUp", false);
            boolean ending=intent.getBooleanExtra("ending",false);
            Alerte alerte = null;

            if (sequenceId != -1) {
                // planificateur is read without a null check here, so this relies on
                // ChargerPlanning having built one.
                sequence = getSequences().get(Integer.toString(sequenceId));
                for (Alerte a : planificateur.getAlertes()) {
                    if (a.getId() == alerteId) {
                        alerte = a;
                        break;
                    }
                }
            }
            else {
                LOGGER.warn("DisplayAlarmReceiver sequenceId == -1");
            }
            if (!wakeUp) {
                LOGGER.warn("DisplayAlarmReceiver sequenceId {} scheduleOn {} ", sequenceId, DateUtils.get().formatDateTime(scheduledOn));
                if ((sequence != null) && (alerte != null)) {
                    Calendar calendrier = Calendar.getInstance();
                    calendrier.setTimeInMillis(scheduledOn);
                    LOGGER.trace("DisplayAlarmReceiver afficherAlarm()");
                    // heure holds the current time and is used for the end notice and for the
                    // notification posted while the screen is open. afficherAlarme formats the
                    // scheduled time from calendrier instead.
                    String heure = new SimpleDateFormat("HH:mm").format(new Date(Calendar.getInstance().getTimeInMillis())).toString();
                    if (!ending) {
                        if (!isEvenementVisuelStatus()) {

                            afficherAlarme(sequence, null, null, calendrier, alerte.isSonActif());
                        }
                        else
                        {
                            // The screen is already showing another alarm, so this one only
                            // becomes a notification. With automatic reminder on, it is reopened
                            // five minutes later, once the screen has closed.
                            int num = generateNotificationId();
                            createAlarmNotification(num, sequence, null, null, heure, true, alerte.isSonActif());
                            if(profilParDefault().isRappelAutomatique()) {
                                getInstance().MettreEnRappel(num, sequence.get_Code(),heure,null,null,alerte.isSonActif());
                            }
                        }
                    } else {
                        createNotificationEndDelay(generateNotificationId(), sequence,heure);
                    }
                    // Reposts the ongoing notification with id -1, so it reflects the planner's
                    // next occurrence from now.
                    getInstance().CreerNotificationPresenceBrivaZo(false);
                } else {
                    LOGGER.warn("DisplayAlarmReceiver getSequence == null");
                }
            }
            else if (wakeUp){
                if(sequence != null) {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

                    // The 20000 ms timeout releases the lock on its own, so no release call
                    // follows.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "brivazo::MyWakelockTag");
                    wakeLock.acquire(20000);
                    Notifier5minAvant(sequence);
                }
            }
        }
    }

    /**
     * Handles web sync status broadcasts. Status 0 is logged as updating the local repository and
     * reloads all data. Status 1 announces a newer repository and starts the sync service. Status
     * 2 only restarts the periodic sync. A missing or unknown status does nothing.
     */
    private class SynchronizationReceiver extends BroadcastReceiver {

        /**
         * The default profile's planning and sound settings, saved when status 1 arrives and
         * before the sync service is started.
         */
        private boolean activatedSchedule;
        private boolean activatedSound;

        @Override
        public void onReceive(Context context, final Intent intent) {

            if (intent.hasExtra("status")) {
                final int repositoryVersion = intent.getIntExtra("versionRepository", -1);
                switch (intent.getIntExtra("status", -1)) {
                    case 0:
                        LOGGER.trace("Update local repository to {}", repositoryVersion);

                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                            // Does no work on the worker thread. The reload runs in onPostExecute.
                            protected Void doInBackground(Void... params) {
                                return null;
                            }

                            // Runs on the UI thread, so the reload and the home refresh listeners
                            // run there too.
                            protected void onPostExecute(Void result) {
                                try {


                                    // Reloads the default profile from the store, rebuilds the
                                    // planner and beacon watcher, refreshes home, restarts system
                                    // alarms and the presence notification, and sends the user to
                                    // the launcher. All of this sits in one try, so a failure
                                    // skips the rest of it but not the steps after the catch.
                                    Profil profil = getInstance().profilParDefault();
                                    Profil.Recharger(getInstance().getBddParam(),profil);
                                    ChargerPlanning(profil);

                                    notifyDemandeRefreshAccueil();
                                    SystemAlarmManager.startNow();
                                    getInstance().CreerNotificationPresenceBrivaZo(false);
                                    Intent intent = new Intent();
                                    intent.setAction(intent.ACTION_MAIN);
                                    intent.addCategory(intent.CATEGORY_HOME);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getInstance().startActivity(intent);
                                } catch(Exception e){
                                    e.printStackTrace();
                                }

                                // These steps run even if the reload failed. Listeners hear that
                                // the update ended, periodic sync restarts, and a notification
                                // shows the new version.
                                notifyUpdateListener(0, repositoryVersion);
                                AlarmWebSynchronizationManager.start();

                                createProfileUpdateNotification(repositoryVersion, getString(R.string.msgSynchro2));
                                getInstance().CreerNotificationPresenceBrivaZo(false);
                                Profil p = getInstance().profilParDefault();
                                // Bluetooth connection watching starts only when getMontre() is
                                // non-empty, and that value is handed to
                                // DetectConnectionBluetoothManager.
                                if( p.getMontre() != null && p.getMontre().length() > 0 ) {
                                    p.setSynchronizedIt(true);
                                    DetectConnectionBluetoothManager.initWith(getInstance(), DetectConnectionBluetoothReceiver.class,p.getMontre());
                                    DetectConnectionBluetoothManager.start();
                                }
                            }
                        };
                        asyncTask.execute();
                        break;

                    case 1:
                        LOGGER.trace("New Version of the repository is available {}", repositoryVersion);

                        // Sauvegarde de l'état des alarmes
                        activatedSchedule = profilParDefault().isPlanningActif();
                        activatedSound = profilParDefault().isSonActive();

                        notifyUpdateListener(1, repositoryVersion);
                        setVersion(repositoryVersion);
                        startService(WebSynchronizationService.IntentBuilder
                                .toSynchronize(context)
                                .build());
                        break;
                    case 2:
                        AlarmWebSynchronizationManager.start();
                        break;
                    default:
                        break;
                } // fin sélon statut
            } // fin si
        }
    } // fin classe SynchronizationReceiver

    // GESTIONNAIRE NOTIFICATION ALARME-------------------------
    public interface NotificationListener{
        public void propertyChange();
    }

    /**
     * Not synchronized, unlike the other listener lists, so subscribing, unsubscribing and
     * NotifierAlarme must all happen on the same thread.
     */
    private final ArrayList<NotificationListener> listeners = new ArrayList<NotificationListener>();

    /**
     * Ignores null and duplicates, so a listener subscribed twice is called once.
     */
    public void sAbonnerAuxAlarmes(NotificationListener gestionnaire){
        if( gestionnaire != null )
        {
            if ( ! listeners.contains(gestionnaire)) {
                listeners.add(gestionnaire);
            }
        }
    }

    public void DesabonnerAuxAlarmes(NotificationListener gestionnaire){
        if( listeners != null && gestionnaire != null)
        {
            listeners.remove(gestionnaire);
        }
    }

    /**
     * A listener that subscribes or unsubscribes from inside propertyChange makes this for-each
     * throw ConcurrentModificationException.
     */
    private void NotifierAlarme() {
        for(NotificationListener l:listeners)
            l.propertyChange();
    }

    // GESTIONNAIRE NOTIFICATION NFC-------------------------
    public interface NotificationNFCListener{
        public void propertyChange(String contenuTag);
    }

    private final ArrayList<NotificationNFCListener> nfcListeners = new ArrayList<NotificationNFCListener>();

    public void sAbonnerAuxDetectionsNFC(NotificationNFCListener gestionnaire){
        if( nfcListeners != null ) {
            if(!nfcListeners.contains(gestionnaire))
                nfcListeners.add(gestionnaire);
        }
    }

    public void DesabonnerAuxDetectionsNFC(NotificationNFCListener gestionnaire){
        if( nfcListeners != null && gestionnaire != null)
        {
            nfcListeners.remove(gestionnaire);
        }
    }

    /**
     * Passes the tag content to each subscribed NFC listener in subscription order.
     */
    public void NotifierDetectionNFC(String contenuNFC) {
        for(NotificationNFCListener l:nfcListeners)
            l.propertyChange(contenuNFC);
    }

    /**
     * Decodes the question drawable and encodes it as PNG; the quality argument has no effect for
     * PNG. It writes those bytes to default.jpg in the save folder only if the file is missing,
     * and returns the bytes either way. A write failure is printed, and the bytes are still
     * returned.
     */
    public byte[] getImageParDefaut() {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.question);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();
        File image = new File(Singleton.GetApplicationPathSvg() + "/default.jpg");
        if (!image.exists()) {
            try {
                OutputStream out = new FileOutputStream(image);
                try {
                    out.write(bitmapdata, 0, bitmapdata.length);
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } // fin si
        return bitmapdata;
    }

    /**
     * Makes sure default.jpg exists and returns its path. If writing failed, the returned file
     * does not exist, and loadFromFile callers then get null.
     */
    public File getPathDefaultImage() {
        File image = new File(Singleton.GetApplicationPathSvg() + "/default.jpg");
        if (!image.exists()) {
            getImageParDefaut();
        } // fin si
        return new File(Singleton.GetApplicationPathSvg() + "/default.jpg");
    }
    /*
        PARTIE GESTION NOTIFICATION
    */

    public void CancelNotification(int NbreAnnule)
    {
        NotificationManager manager = (NotificationManager) this.getSystemService( Context.NOTIFICATION_SERVICE);
        manager.cancel(NbreAnnule);
        if (rappel.get(NbreAnnule) != null) {
            rappel.remove(NbreAnnule);
        }
    } // fin CancelNotification

    /**
     * Pending reminders keyed by notification id. Hashtable makes single calls thread-safe. The
     * reminder runnables read and remove entries from their Handler's thread.
     */
    Dictionary<Integer,Rappel> rappel = new Hashtable<>();
    public Dictionary<Integer,Rappel> getRappel() {
        return rappel;
    }

    // Réaffiche l'événement visuel cinq minutes plus tard, en attendant
    // que l'écran d'événement visuel courant soit fermé
    public void MettreEnRappel (final int NbreAnnule, final int codeSequence, final String sDate, final Etape etape, final Integer delay, boolean SonActif) {

        // The due time is the current time plus five minutes. Calendar is lenient, so 10:58
        // becomes 11:03. Putting an entry under an id that already has one replaces it.
        Rappel r = new Rappel();
        r.codeSequence = codeSequence;
        Calendar dateheure = Calendar.getInstance();
        dateheure.set(Calendar.MINUTE, dateheure.get(dateheure.MINUTE)+5);
        r.heureProchaineEnMilliseconde = dateheure.getTimeInMillis();
        rappel.put(NbreAnnule,r);

        final boolean isSoundEnabled = SonActif;

        // Polls every 500 ms. It opens the screen only after the due time has passed and while no
        // visual event screen is open, then removes its entry. While a screen stays open it keeps
        // polling, so the reminder waits for that screen to close.
        rappel.get(NbreAnnule).runnable = new Runnable() {

            @Override
            public void run() {
                if (rappel.get(NbreAnnule) != null) {
                    if (rappel.get(NbreAnnule).heureProchaineEnMilliseconde <= Calendar.getInstance().getTimeInMillis()) {
                        if (!isEvenementVisuelStatus()) {
                            try {
                                OuvrirEvenementVisuel(NbreAnnule,
                                        sDate,
                                        getSequences().get(Integer.toString(codeSequence)),
                                        etape,
                                        delay,
                                        false, true, isSoundEnabled);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            rappel.get(NbreAnnule).handler.removeCallbacks(this);
                            rappel.get(NbreAnnule).handler = null;
                            rappel.remove(NbreAnnule);
                        }
                        else {
                            rappel.get(NbreAnnule).handler.postDelayed(this,500);
                        }
                    }
                    else {
                        rappel.get(NbreAnnule).handler.postDelayed(this, 500);
                    }
                }
            }
        };

        // The first check runs after 500 ms on the Handler's thread. Because the Handler is
        // created when the Rappel is constructed, MettreEnRappel must be called on a thread with a
        // Looper.
        rappel.get(NbreAnnule).handler.postDelayed(rappel.get(NbreAnnule).runnable,500);

    }

    /**
     * Holds one reminder: the sequence to show, the due time in milliseconds, and the Handler and
     * Runnable that poll for it. The Handler binds to the thread that creates the Rappel.
     */
    public class Rappel {
        public int codeSequence;
        public long heureProchaineEnMilliseconde;
        public Handler handler = new Handler();
        public Runnable runnable;
    }

    /**
     * Same effect as CancelNotification, but cancels through NotificationManagerCompat.
     */
    public void CancelAlarmNotification(int NbreAnnule)
    {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);

        manager.cancel(NbreAnnule);

        if (rappel.get(NbreAnnule) != null) {
            rappel.remove(NbreAnnule);
        }
    } // CancelAlarmNotification

    /**
     * Cancels ids 1 through the last id issued, then resets the counter so the next alarm gets id
     * 1. With the counter at 3, it cancels 1, 2 and 3. The presence notification at -1 and the
     * tagged update notification are not touched.
     */
    public void CancelAllAlarmNotifications()
    {
        for (int i =1 ; i <= iIDNotification ; i++) {
            CancelAlarmNotification(i);
        }
        iIDNotification = 0;
    } // CancelAllAlarmNotifications

    /**
     * Removes the ongoing presence notification, which is always posted untagged with id -1.
     */
    public void CancelNotificationPresenceBrivaZo()
    {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(-1);
    } // CancelNotificationPresenceBrivaZo
    // --------------------------------------------------------------------------------

    public void CreerNotificationPresenceBrivaZo(boolean debug)
    {
        String titre = "";
        String texte = "";
        Planificateur.Occurence occurence;
        Bitmap largeIcon;

        if (profilParDefault() == null) return;

        if ( profilParDefault() == null) {

            titre = getString(R.string.app_name);
            texte = getString(R.string.OpenPicto);
            largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.mylogo);
        }
        else if (profilParDefault().getMesParams().getParams().get("PLANNINGACTIF").getValue().equals("1") )
        {
            occurence = planificateur.chercherOccurence(Calendar.getInstance());
            if (occurence != null){
                String StrHeureMinute = new SimpleDateFormat("HH:mm").format(new Long(occurence.getDate().getTimeInMillis()));
                titre = getString(R.string.ProchaineAlerte);

                if (occurence.getDate().get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)  ) {
                    texte = StrHeureMinute +
                            " - " + occurence.getAlerte().getSequence().get_Titre();
                }
                else {
                    String TxtJour = DateI18n.getLongDayOfWeek(occurence.getDate().get(Calendar.DAY_OF_WEEK));
                    texte = TxtJour + " " + StrHeureMinute +
                            " - " + occurence.getAlerte().getSequence().get_Titre();
                }

                // An exception while loading the sequence image falls back to the logo. A null
                // returned by loadFromFile is kept as the icon.
                try {
                    largeIcon = Singleton.loadFromFile(occurence.getAlerte().getSequence().getFullCheminImage());
                } catch (Exception ex) {
                    largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.mylogo);
                    ex.printStackTrace();
                }
            }
            else {
                titre = getString(R.string.app_name);
                texte = getString(R.string.OpenPicto);
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.mylogo);
            }
        }
        else {
            titre = getString(R.string.app_name);
            texte = getString(R.string.AlerteDesactivee);
            largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.mylogo);
        }

        Intent intent = new Intent(this,MyActivity.class);
        // Request code -1 is shared with the PendingIntents of the advance notice and the update
        // notification. All three target MyActivity without extras, so FLAG_UPDATE_CURRENT leaves
        // them equivalent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // On efface les autres notifications de l'application pour ne pas
        // avoir les notifications de presence et d'alarme en double
        if(debug) {
            // On API 23 and later, only active notifications other than id -1 are cancelled. On
            // earlier versions cancelAll also removes the presence notification, which is posted
            // again below.
            if (Build.VERSION.SDK_INT >= 23) {
                for (StatusBarNotification notification :
                        manager.getActiveNotifications()) {
                    if (notification.getId() != -1)
                        manager.cancel(notification.getId());
                }
            } else {
                manager.cancelAll();
            }
        }
        // The id matches the alarm channel. A channel's sound can be set only when the channel is
        // first created, so setSound(null) here takes effect only if this call is the one that
        // creates channel-01.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "channel-01";
            String channelName = "Notifications BrivaZo";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null,null);
            manager.createNotificationChannel(channel);
        }

        // PRIORITY_MIN, ongoing and setOnlyAlertOnce keep this notice quiet and non-swipeable.
        // Posting it again under id -1 updates it in place.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"channel-01")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(titre)
                .setContentText(texte)
                .setSmallIcon(R.drawable.logopictotask)
                .setLargeIcon(largeIcon)
                .setShowWhen(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        Notification notif = builder.build();
        NotificationManagerCompat.from(this).notify(-1, notif);
    } // fin CreerNotificationPresenceBrivaZo

    // GESTIONNAIRE UPDATE
    public void registerUpdateListener(UpdateListener listener) {
        if(listener == null)
            return;

        synchronized (updateListeners) {
            if (!updateListeners.contains(listener)) {
                updateListeners.add(listener);
            }
        }
    } // fin registerUpdateListener

    public void unregisterUpdateListener(UpdateListener listener) {
        if(listener == null)
            return;

        synchronized (updateListeners) {
            updateListeners.remove(listener);
        }
    } // fin unregisterUpdateListener

    // eEtat : 0 = mise à jour terminée, 1 = mise à jour en attente
    private void notifyUpdateListener(int eEtat, int version) {

        // Callbacks run while the list lock is held. A callback that registers or unregisters a
        // listener changes the list during the for-each, which then throws
        // ConcurrentModificationException.
        synchronized (updateListeners) {
            for (UpdateListener u : updateListeners) {
                switch (eEtat) {
                    case 0:
                        u.updateEnd(version);
                        break;
                    case 1:
                        u.updatePending(version);
                        break;
                } // fin sélon
            } // fin pour
        } // fin synchronized
    } // fin notifyUpdateListener

    // ----------------------------------------------------------------------------
    private ArrayList<UpdateListener> updateListeners = new ArrayList<UpdateListener>();

    // ----------------------------------------------------------------------------
    // GESTIONNAIRE demande d'affichage du sablier
    private ArrayList<ApplicationModeChangedListener> applicationModeChangedListeners = new ArrayList<ApplicationModeChangedListener>();
    /**
     * Like updateListeners, these lists are guarded by synchronizing on the list itself in every
     * method that touches them.
     */
    private ArrayList<DemandeSablierListener> DemandeSablierListeners = new ArrayList<DemandeSablierListener>();

    public void registerWaitCursorChanged(DemandeSablierListener listener) {
        if(listener == null)
            return;

        synchronized (DemandeSablierListeners) {
            if (!DemandeSablierListeners.contains(listener)) {
                DemandeSablierListeners.add(listener);
            }
        }
    } // fin registerWaitCursorChanged

    public void unregisterWaitCursorChanged(DemandeSablierListener listener) {
        if(listener == null)
            return;

        synchronized (DemandeSablierListeners) {
            DemandeSablierListeners.remove(listener);
        }
    } // fin unregisterWaitCursorChanged

    /**
     * Calls each registered listener, in registration order, while holding the list lock.
     */
    public void notifyHideWaitCursor() {

        synchronized (DemandeSablierListeners) {
            for (DemandeSablierListener u : DemandeSablierListeners) {
                u.HideWaitCursor();
            }
        } // fin synchronized

    } // fin notifyHideWaitCursor

    /**
     * Passes both captions unchanged to every registered listener.
     */
    public void notifyShowWaitCursor(String CategorieCaption, String InstanceCaption) {

        synchronized (DemandeSablierListeners) {
            for (DemandeSablierListener u : DemandeSablierListeners) {
                u.ShowWaitCursor(CategorieCaption,InstanceCaption);
            }
        } // fin synchronized

    } // fin notifyShowWaitCursor

    // ----------------------------------------------------------------------------
    // GESTIONNAIRE demande rafraichissement page accueil
    private ArrayList<DemandeRafraichissementAccueilListener> DemandeRafraichissementAccueilListeners = new ArrayList<DemandeRafraichissementAccueilListener>();

    public void registerDemandeRefreshAccueil(DemandeRafraichissementAccueilListener listener) {
        if(listener == null)
            return;

        synchronized (DemandeRafraichissementAccueilListeners) {
            if (!DemandeRafraichissementAccueilListeners.contains(listener)) {
                DemandeRafraichissementAccueilListeners.add(listener);
            }
        }
    } // fin registerDemandeRefreshAccueil

    public void unregisterDemandeRefreshAccueil(DemandeRafraichissementAccueilListener listener) {
        if(listener == null)
            return;

        synchronized (DemandeRafraichissementAccueilListeners) {
            DemandeRafraichissementAccueilListeners.remove(listener);
        }
    } // fin unregisterDemandeRefreshAccueil

    /**
     * Called by TimeReceiver and after a completed sync. Listeners run on the caller's thread
     * while the list lock is held.
     */
    public void notifyDemandeRefreshAccueil() {

        synchronized (DemandeRafraichissementAccueilListeners) {
            for (DemandeRafraichissementAccueilListener u : DemandeRafraichissementAccueilListeners) {
                u.Rafraichir();
            }
        } // fin synchronized

    } // fin notifyDemandeRefreshAccueil

    // ----------------------------------------------------------------------------
    public void registerApplicationModeChanged(ApplicationModeChangedListener listener) {
        if(listener == null)
            return;

        synchronized (applicationModeChangedListeners) {
            if (!applicationModeChangedListeners.contains(listener)) {
                applicationModeChangedListeners.add(listener);
            }
        }
    } // fin registerApplicationModeChanged

    public void unregisterApplicationModeChanged(ApplicationModeChangedListener listener) {
        if(listener == null)
            return;

        synchronized (applicationModeChangedListeners) {
            applicationModeChangedListeners.remove(listener);
        }
    } // fin unregisterApplicationModeChanged

    /**
     * Called from setMode only when the mode really changed, after the side effects of the new
     * mode have run.
     */
    private void notifyChangeMode(eMode ancien, eMode nouveau) {

        synchronized (applicationModeChangedListeners) {
            for (ApplicationModeChangedListener u : applicationModeChangedListeners) {
                u.applicationModeChanged(ancien, nouveau);
            }
        } // fin synchronized

    } // fin notifyChangeMode
    //
    //    Interface DemandeSablierListeners
    //
    public interface DemandeSablierListener
    {

        public void HideWaitCursor();
        public void ShowWaitCursor(String CategorieCaption, String InstanceCaption);
    } // fin interface

    //
    //    Interface ApplicationModeChangedListeners
    //
    public interface ApplicationModeChangedListener
    {
        /**
         * Appelée lorsque le mode de l'application change.
         */
        public void applicationModeChanged(eMode Ancien, eMode Nouveau);
    } // fin ApplicationModeChanged

    //
    // LES DIFFERENTS LISTENERS UPDATE
    //
    public interface UpdateListener
    {
        /**
         * Only updateEnd and updatePending are called from this class, through
         * notifyUpdateListener.
         */
        public void updateStart();
        public void updateProgress();
        public void updateEnd(int versionAvailable);
        public void updatePending(int versionAvailable);

    } // fin UpdateListener

    //
    //    Interface DemandeRafraichissementAccueilListeners
    //
    public interface DemandeRafraichissementAccueilListener
    {

        public void Rafraichir();
    } // fin interface

    /**
     * Posts a dismissible notice with the message and version: message m with version 12 gives m
     * followed by " (12)". Tag ProfileUpdate with id -100 keeps it apart from the untagged alarm
     * and presence notifications, and a later call replaces it. setAutoCancel removes it on tap.
     * The pattern {1000, 1000} waits one second and then vibrates for one second.
     */
    public void createProfileUpdateNotification(int version, String message) {
        NotificationManager notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "channel-01";
            String channelName = "Notifications BrivaZo";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notifManager.createNotificationChannel(channel);
        }
        String versionAffichage = message + " (" + version + ")";
        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.mylogo);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this,MyActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"channel-01")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(versionAffichage)
                .setSmallIcon(R.drawable.logopictotask)
                .setLargeIcon(largeIcon)
                .setVibrate(new long[] { 1000, 1000 })
                .setLights(ContextCompat.getColor(this, R.color.colorLed), 1500, 1000)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)
                .setOngoing(false)
                .setAutoCancel(true);
        Notification notification = builder.build();

        NotificationManagerCompat.from(this).notify("ProfileUpdate",-100, notification);
    } // fin createProfileUpdateNotification

    /**
     * Shows an ongoing, maximum-priority notice for the sequence, with a chronometer based on a
     * time 300000 ms, five minutes, ahead. DisplayAlarmReceiver calls it while holding the wake
     * lock. The sequence image is loaded without a fallback to default.jpg.
     */
    private void Notifier5minAvant(Sequence sequence) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService( Context.NOTIFICATION_SERVICE );
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "channel-01";
            String channelName = "Notifications BrivaZo";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null,null);
            notificationManager.createNotificationChannel(channel);
        }

        Calendar c = Calendar.getInstance();

        Intent intent = new Intent(this,MyActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"channel-01")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(sequence.get_Titre())
                .setContentText("Imminente")
                .setSmallIcon(R.drawable.logopictotask)
                .setLargeIcon(Singleton.loadFromFile(sequence.getFullCheminImage()))
                .setWhen(c.getTimeInMillis()+300000)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setOngoing(true)
                .setOnlyAlertOnce(false)
                .setContentIntent(pendingIntent);

        Notification notif = builder.build();
        // Shares id -1 with the presence notification, so it replaces that notification until the
        // next CreerNotificationPresenceBrivaZo call.
        NotificationManagerCompat.from(this).notify(-1, notif);

    } // fin Notifier5minAvant
} // fin class MobileApplicationContext
