/*
 * Android Application object that holds the watch app's shared state as a process-wide singleton:
 * the SQLite store, the loaded profiles, the sequences of the default profile, the planner and the
 * beacon watcher. onCreate records the instance, seeds preferences and sound files, starts
 * services and registers receivers, then calls Charger, which reopens the database, reloads
 * profiles and, through ChargerPlanning, rebuilds the planner, beacon watcher, web-synchronization
 * polling and system alarm receiver to match the default profile. Alarms from DisplayAlarmReceiver
 * or surBeaconDetecte go through createAlarmNotification and OuvrirEvenementVisuel, drawing ids
 * from one counter. Snoozed alarms wait in the rappel table and are polled every 500 ms until the
 * visual-event screen is free. SynchronizationReceiver reacts to repository status broadcasts by
 * reloading data, starting the download service or opening the sync screens.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.application.taf.wear.Evenement.EvenementVisuel;
import com.application.taf.wear.commun.Metier.AppInfo;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.bdd.BddSqlite;
import com.application.taf.wear.commun.planification.Alerte;
import com.application.taf.wear.commun.planification.Planificateur;
import com.application.taf.wear.commun.planification.PresenceBeacon;
import com.application.taf.wear.commun.utils.DateUtils;
import com.brivazo.common.InterfaceContext;
import com.brivazo.common.i18n.DateI18n;
import com.brivazo.common.media.MediaManager;
import com.brivazo.common.synchronization.bluetooth2.BluetoothServiceClient;
import com.brivazo.common.synchronization.web.AlarmWebSynchronizationManager;
import com.brivazo.common.synchronization.web.AlarmWebSynchronizationReceiver;
import com.brivazo.common.synchronization.web.WebSynchronizationService;
import com.brivazo.common.systeme.MyConnectivity;
import com.brivazo.common.systeme.MySettings;
import com.brivazo.common.systeme.SystemAlarmManager;
import com.brivazo.common.systeme.SystemAlarmReceiver;
import com.brivazo.wear.log.LogConfiguration;
import com.brivazo.wear.launcher.Home;
import com.brivazo.wear.system.ApplicationUpdateService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the beacon callback and InterfaceContext, so shared code reaches the database,
 * planner, media manager and sync settings through this object rather than through its own state.
 */
public class ContextApplicationWear extends Application implements PresenceBeacon.BeaconDetecte , InterfaceContext {

    /**
     * One receiver class registered twice: synchronizationReceiver on the web status action and
     * synchronizationbtReceiver on the bluetooth status action. Both dispatch on the same integer
     * "status" extra, so any status code can arrive through either registration.
     */
    private class SynchronizationReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(final Context context, Intent intent) {

            // Broadcasts without a "status" extra are ignored entirely; the -1 defaults below only
            // matter when the other extras are absent.
            if (intent.hasExtra("status")) {

                final int versionRepository = intent.getIntExtra("versionRepository", -1);
                final int status            = intent.getIntExtra("status", -1);

                // Codes handled: 0 means the local repository was just updated, 1 means a newer
                // repository version exists, 2 restarts the periodic web check, and 777 carries
                // bluetooth handshake flags (Hello, StartSync, ByeBye). Any other value does
                // nothing.
                switch (status) {

                    case 0 : {

                        LOGGER.trace("Update local repository to {}", versionRepository);

                        Log.d(">> SynchroWeb","Récup en cours");
                        Log.d(">> SynchroWeb","Arret du systeme alarme 001");
                        // Alarms are stopped and the display receiver unregistered before
                        // reloading, so no scheduled alarm is shown against half-reloaded data;
                        // ChargerPlanning registers them again only if the new default profile has
                        // active planning.
                        SystemAlarmManager.stop();
                        LocalBroadcastManager.getInstance(ContextApplicationWear.this).unregisterReceiver(displayAlarmReceiver);

                        // The reload runs off the main thread; onPostExecute then runs on the main
                        // thread, where starting activities and calling update listeners happen.
                        new AsyncTask< Object,Object,Object>() {



                            @Override
                            protected Object doInBackground( Object[] params) {

                                try {

                                    // Charger catches its own failures stage by stage, so this
                                    // catch mainly covers the media cache clearing that follows.
                                    Charger();

                                    getMediaManager().ViderCacheVisualWatch();


                                } catch (Exception ex) {
                                    LOGGER.error("SynchronizationReceiver : doInBackground ", ex);
                                }


                                // Read after the reload, so the notification text shows the
                                // version of the newly loaded default profile.
                                Profil profilActuelFinal = profilParDefault();


                                // Sends status 777 with ByeBye=0 on the bluetooth status action;
                                // synchronizationbtReceiver, which listens there, then runs its
                                // ByeBye branch below, reloading once more on the main thread and
                                // showing the profile toast.
                                Intent intent = new Intent();
                                intent.setAction("com.brivazo.synchronization.updatestatusbt");
                                intent.putExtra("status",777);
                                intent.putExtra("ByeBye",0);
                                LocalBroadcastManager.getInstance(ContextApplicationWear.this).sendBroadcast(intent);

                                // The sync notification is only posted when no sequence is running
                                // and a default profile was loaded after the reload.
                                if (sequenceEnCours==false && profilActuelFinal!=null) {

                                    // Notification
                                    CreateNotificationSynchro(getString(R.string.app_name),getString(R.string.msgSynchro2) + " (" +Integer.toString(profilActuelFinal.getVersion())+")");
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object result) {



                                // Home is replaced by UpdateActivity only if it is both known and
                                // currently resumed, as tracked by LifeCycleObserver; otherwise no
                                // screen change happens.
                                if (myMainActivity!=null && mainActivityVisible==true) {


                                    Intent intent1 = new Intent(ContextApplicationWear.this, UpdateActivity.class);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent1);
                                    //fermer l'activite principale
                                    myMainActivity.finish();

                                }
                                // Update listeners hear updateEnd with the repository version from
                                // the broadcast, or -1 if the sender left it out.
                                notifyUpdateListener(0, versionRepository);


                            }
                        }.execute();



                    }break;
                    // Announces the pending version to listeners first, then starts
                    // WebSynchronizationService to fetch it; that fetch is expected to come back
                    // later as status 0.
                    case 1 :{

                            LOGGER.trace("New Version of the repository is available {}", versionRepository);

                            notifyUpdateListener(1, versionRepository);


                            startService(WebSynchronizationService.IntentBuilder
                                .toSynchronize(context)
                                .build());

                    }break;
                    // Restarts the alarm that periodically checks the web repository for new
                    // versions.
                    case 2 : {
                        Log.d(">>Synchronization", "Démarrage recherche synch 002");
                        AlarmWebSynchronizationManager.start();
                    }break;

                    case 777 :{

                        // Hello=0 opens the sync screen only when no sequence is running. If a
                        // sequence is running, control falls into the else branch and the
                        // StartSync and ByeBye flags are checked instead.
                        if (intent.getIntExtra("Hello", -1)==0 && sequenceEnCours==false) {

                            Log.d(">>Synchronisation", "Ouverture de la fenetre de synchro");
                            Intent intent1 = new Intent(ContextApplicationWear.this, ActivitySync.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent1);


                        }
                        else {

                            // StartSync opens the sync screen without checking sequenceEnCours,
                            // unlike the Hello case.
                            if (intent.getIntExtra("StartSync", -1)==0) {

                                        Intent intent1 = new Intent(context, ActivitySync.class);
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent1);

                            } else if (intent.getIntExtra("ByeBye", -1)==0) {
                                // Reloads synchronously on the main thread through the singleton,
                                // which here is this same application object.
                                getInstance().Charger();

                                if (getInstance().myMainActivity!=null && mainActivityVisible==true) {


                                    Intent intent1 = new Intent(context, UpdateActivity.class);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent1);
                                }

                                // Toasts the name of the default profile after the reload, or a
                                // failure message when no default profile came out of the
                                // database.
                                if (getInstance().profilParDefault()!=null) {
                                    Toast.makeText(context, "Profil " + getInstance().profilParDefault().getNom(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Le profil n'a pas été enregistré ! :(", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }break;
                }
            }
        }
    }

    /**
     * Activities report their visibility through a local broadcast; the "Activity" extra selects
     * which flag changes, and EvenementVisuelStatus later decides whether an alarm opens a screen
     * or only posts a notification.
     */
    private class StatusActivityReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(final Context context, Intent intent) {

            // Senders must always set the "Activity" extra, since its value is dereferenced
            // directly; unknown names are ignored.
            String Activity = intent.getStringExtra("Activity");
            if (Activity.equals("EvenementVisuel")) {
                if (intent.hasExtra("status")) {

                    // Only an explicit "status" extra changes the flag, so a broadcast without one
                    // leaves the current state as it is.
                    boolean status = intent.getBooleanExtra("status", false);
                    setEvenementVisuelStatus(status);

                }
            } else if (Activity.equals("MainTimer")) {
                if (intent.hasExtra("status")) {

                    boolean status = intent.getBooleanExtra("status", false);
                    setTimerStarting(status);
                }
            };
        }
    }

    /**
     * Pending reminders keyed by notification id, as filled by MettreEnRappel and emptied when a
     * reminder fires or its notification is cancelled.
     */
    public Dictionary<Integer, Rappel> getRappel() { return rappel;
    };


    /**
     * One snoozed alarm: the sequence code to reopen, the due time and the Handler and Runnable
     * that poll for it. The Handler is bound to the looper of the thread that creates the Rappel.
     */
    public class Rappel {
        public int codeSequence;
        /**
         * Due time in epoch milliseconds, compared against the current clock on each poll.
         */
        public long heureProchaineEnMilliseconde;
        public Handler handler = new Handler();
        public Runnable runnable;
    }

    /////////////////////////////////////////
    // Notification channel variables
    ///////////////////////////////////////
    private final String channelId = "channel-01";
    /**
     * The same channel id and name serve both alarm notifications and the synchronization
     * notification on API 26 and later.
     */
    private final String channelName = "Notifications BrivaZo";

    /////////////////////////////////////////
    // Log management variables
    ///////////////////////////////////////
    private final String TAG = "ContextApplicationWear";
    /**
     * Tag given to every wake lock this class acquires, both the short screen wake lock and the
     * 20-second wake-up lock.
     */
    private final String TAGWAKELOCK = "CTXT:WAKELOCK";
    private final Logger LOGGER = LoggerFactory.getLogger(ContextApplicationWear.class);

    /////////////////////////////////////////
    // State application variables
    ///////////////////////////////////////
    public Planificateur.Occurence prochaineOccurence;
    /**
     * True while the EvenementVisuel screen reports itself as shown; when set, new alarms only
     * post a notification and reminders keep waiting.
     */
    private boolean EvenementVisuelStatus = false;
    /**
     * Last notification id handed out; ids start at 1 and generateNotificationId is the only place
     * that increments it.
     */
    private int iIDNotification = 0;
    @Override
    public Planificateur.Occurence get_ProchainEvt() {
        Planificateur.Occurence evtsuivant = null;
        try {
            evtsuivant = planificateur.prochainEvenementADeclanche();
        } catch (Exception ex) {
        }

        return evtsuivant;
    }
    /**
     * Unlike get_ProchainEvt this catches nothing, so callers need a loaded planner, which only
     * exists when a default profile was found by ChargerPlanning.
     */
    public String get_prochainDateADeclanche() {
        return planificateur.prochainDateADeclanche();
    }
    /**
     * Registered with the system in onCreate to start or stop the bluetooth client service as the
     * adapter turns on or off.
     */
    private BluetoothState bluetoothState;
    private WifiManager wifi;

    /////////////////////////////////////////
    // My own hash map to store reminder management
    ///////////////////////////////////////
    Dictionary<Integer, ContextApplicationWear.Rappel> rappel = new Hashtable<Integer, ContextApplicationWear.Rappel>();
    /**
     * A single instance reused throughout: onCreate registers it, and the synchronization and
     * reload paths unregister and register this same object.
     */
    private DisplayAlarmReceiver displayAlarmReceiver=new DisplayAlarmReceiver();

    // MediaManager for image or sound management
    private MediaManager mediaManager;


    /////////////////////////////////////////
    // Get set methods section
    ///////////////////////////////////////

    public boolean isEvenementVisuelStatus() {
        return EvenementVisuelStatus;
    }

    public void setEvenementVisuelStatus(boolean status) {
        EvenementVisuelStatus = status;
    }

    public boolean isSequenceEnCours() {
        return sequenceEnCours;
    }
    public void setSequenceEnCours(boolean value) {
        sequenceEnCours=value;
    }

    /**
     * Two instances of the same class so the web and bluetooth registrations can be removed
     * independently; ChargerPlanning only toggles the web one.
     */
    private SynchronizationReceiver synchronizationReceiver = new SynchronizationReceiver();
    private SynchronizationReceiver synchronizationbtReceiver = new SynchronizationReceiver();
    private StatusActivityReceiver statusActivityReceiver = new StatusActivityReceiver();


    /**
     * Set first thing in onCreate; before that getInstance returns null.
     */
    private static ContextApplicationWear instance;
    private BddSqlite bdd = null;
    private AppInfo appInfo;
    /**
     * Replaced on every Charger call; the old list is cleared in place first, so code still
     * holding it sees an empty list.
     */
    public List<Profil> ListeDesProfils;
    private Planificateur planificateur;
    private PresenceBeacon presenceBeacon;
    /**
     * Last sequence triggered by a beacon; repeats of the same sequence are suppressed until Reset
     * clears it or another sequence is detected.
     */
    private Sequence EvtSequencePrecedenteBeacon = null;
    /**
     * Keyed by the sequence code written as a decimal string, which is why lookups use
     * Integer.toString.
     */
    private HashMap<String, Sequence> sequences;
    public Home myMainActivity;
    private boolean sequenceEnCours = false;
    /**
     * Kept true while Home is resumed and false once it pauses, by LifeCycleObserver.
     */
    private boolean mainActivityVisible = false;
    private Vibrator mVibrator;
    /**
     * Every access is synchronized on the list itself, so registration from other threads does not
     * race with notification.
     */
    private ArrayList<UpdateListener> updateListeners = new ArrayList<>();
    public Boolean lancementRechercheManuel = false;

    private java.util.Calendar DerniereDateAlerte;

    public final static ContextApplicationWear getInstance() {
        // Returns the instance recorded in onCreate; anything calling it before onCreate receives
        // null.
        return ContextApplicationWear.instance;
    }

    /**
     * Adds window flags that dismiss the keyguard, show the activity over the lock screen and turn
     * the screen on; any failure is only printed.
     */
    public static void ReveillerEcran(Activity activity){
        try {

            final Window window=activity.getWindow();


            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    // status 0 : update done, status 1 : update pending
    private void notifyUpdateListener(int status, int version) {
        // Status 0 calls updateEnd and 1 calls updatePending for each listener; other codes are
        // ignored. The list is iterated directly, so listeners must not register or unregister
        // from inside these callbacks.
        synchronized (updateListeners) {
            for (UpdateListener listener : updateListeners) {
                switch (status) {
                    case 0:
                        listener.updateEnd(version);
                        break;
                    case 1:
                        listener.updatePending(version);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Null is ignored and a listener already present (by equals) is not added twice, so each
     * listener hears each event once.
     */
    public void registerUpdateListener(UpdateListener updateListener) {
        if (updateListener == null)
            return;

        synchronized (updateListeners) {
            if (!updateListeners.contains(updateListener))
                updateListeners.add(updateListener);
        }
    }

    public void unregisterUpdateListener(UpdateListener updateListener) {
        if (updateListener == null)
            return;

        synchronized (updateListeners) {
            updateListeners.remove(updateListener);
        }
    }

    /**
     * Synchronized so concurrent callers never share an id. At Integer.MAX_VALUE the counter
     * resets to 0 before incrementing, so after 2147483647 the next id is 1; zero and negatives
     * are never returned.
     */
    public synchronized int generateNotificationId() {
        if (iIDNotification==Integer.MAX_VALUE) iIDNotification=0;
        iIDNotification++;
        return iIDNotification;
    }




    public void setWifiStatus(final boolean active) {
        // Uses the WifiManager fetched in onCreate, so this works only after onCreate has run.
        wifi.setWifiEnabled(active);
    }

    public boolean getWifiStatus() {
        return (wifi.getWifiState()==WifiManager.WIFI_STATE_ENABLED);
    }

        public boolean getSystemeMenu() {
        // Reads the flag from a separate preference file; a missing key or any error yields false.
        boolean result = false;
        try {
            SharedPreferences preferences = getSharedPreferences("Picto", MODE_PRIVATE);

            result = preferences.getBoolean("SystemMenu", false);
        } catch (Exception ex) {

        }
        return result;
    }

    public void setSystemeMenu(boolean value) {
        getSharedPreferences("Picto", MODE_PRIVATE).edit().putBoolean("SystemMenu", value).commit();
    }

    public boolean isFirstBoot() {
        // True until setFirstBoot(false) is stored; while true, onCreate launches the permission
        // screen on every start.
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        return settings.getBoolean("FirstBoot", true);
    }

    public void setFirstBoot(boolean lastTime) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FirstBoot", lastTime);
        editor.commit();
    }

    public int getDensity() {
        // Falls back to 240 when no density was ever stored.
        return getSharedPreferences("MyPref", MODE_PRIVATE).getInt("Density", 240);
    }

    public void setDensity(int density) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Density", density);
        editor.commit();
    }

    ////////////////////////////////////////
    // Beacon monitoring
    ///////////////////////////////////////

    public boolean estEntrainDeRechercherDesBeacon() {
        // True exactly when ChargerPlanning created a beacon watcher, i.e. the default profile has
        // at least one beacon-bound sequence.
        if (presenceBeacon != null) return true;
        else return false;
    }


    ////////////////////////////////////////
    // Generic repository and configuration informations
    ///////////////////////////////////////



    public boolean isRound() {

        return getSharedPreferences("MyPref", MODE_PRIVATE).getBoolean("isRound", false);
    }

    public void setRound(boolean isRound) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isRound", isRound);
        editor.commit();
    }

    public boolean isSoundTimer() {

        return getSharedPreferences("MyPref", MODE_PRIVATE).getBoolean("isSoundTimer", false);
    }

    public void setSoundTimer(boolean isSound) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isSoundTimer", isSound);
        editor.commit();
    }

    public int getLastMenu() {

        return getSharedPreferences("MyPref", MODE_PRIVATE).getInt("LastMenu", 0);
    }

    public void setLastMenu(int lastTime) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LastMenu", lastTime);
        editor.commit();
    }

    public Long getMode() {

        // onCreate first stores 0 and at its end stores 0 when a default profile exists and 2
        // otherwise.
        return getSharedPreferences("MyPref", MODE_PRIVATE).getLong("Mode", 0);
    }

    public void setMode(Long Mode) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("Mode", Mode);
        editor.commit();
    }

    public DisplayAlarmReceiver getDisplayAlarmReceiver() {
        return displayAlarmReceiver;
    }


    public PresenceBeacon getPresenceBeacon() {
        return presenceBeacon;
    }

    @Override
    public Planificateur getPlanificateur() {
        return planificateur;
    }

    @Override
    public BddSqlite getBdd() {
        return bdd;
    }

    @Override
    public String getWebSiteSynchro() {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);

        // The fallback matches the value InitialiserConnexionSetting writes at first start, so the
        // result is the same whether or not that ran.
        return  settings.getString("SiteSynchro","synchro.app.example");
    }

    @Override
    public void setWebSiteSynchro(String website) {
        getSharedPreferences("MyPref", MODE_PRIVATE).edit().putString("SiteSynchro",website).commit();
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }


    public HashMap<String, Sequence> getSequences() {
        return sequences;
    }

    public List<Sequence> Sequences() {
        // Sorts a copy of the current map's values, so callers may reorder it freely; fails if no
        // sequences have been loaded yet.
        List<Sequence> tmpSequences = new ArrayList<Sequence>(getSequences().values());
        Collections.sort(tmpSequences, (o1, o2) -> {
            // French collator at PRIMARY strength ignores case and accents, so "Été" and "ete"
            // compare equal; null titles count as empty and sort before every non-empty title.
            Collator c = Collator.getInstance(Locale.FRENCH);
            c.setStrength(Collator.PRIMARY);

            String t1 = o1.get_Titre() != null ? o1.get_Titre() : "";
            String t2 = o2.get_Titre() != null ?  o2.get_Titre() : "";

            return c.compare(t1, t2);

        });
        return tmpSequences;
    }

    public void setSequences(HashMap<String, Sequence> sequences) {
        this.sequences = sequences;
    }

    @Override
    public Profil profilParDefault() {
        // Picks the default from the profile list that Charger last loaded.
        return Profil.getProfilParDefault(ListeDesProfils);
    }

    @Override
    public boolean isAfficherProchaineAlerte() {
        // Without a default profile, the next alert is never shown.
        if (profilParDefault() != null)  return profilParDefault().isAfficherProchaineAlerte();
        else
            return false;
    }

    @Override
    public void OuvrirActivitePrincipale(Context context) {
        Intent myIntent = new Intent(context, Home.class);
        // NEW_TASK is needed because the context passed in may be the application rather than an
        // Activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(myIntent);
    }

    public String getIDMateriel() {
        // The same identifier is handed to WebSynchronizationService in onCreate.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public WifiManager getWifiManager() {
        return wifi;
    }

    public String getCurrentSsid() {
        // Returns an SSID only when the wifi network is connected, the supplicant has finished
        // associating and the name is not blank; in every other case, including any exception, it
        // returns null.
        String ssid = null;
        try {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                WifiInfo connectionInfo = wifi.getConnectionInfo();
                if (connectionInfo.getSupplicantState().equals(SupplicantState.COMPLETED) && connectionInfo != null
                        && connectionInfo.getSSID().trim().length() > 0) {
                    ssid = connectionInfo.getSSID();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ssid;
    }

    /**
     * Records at first launch the mobile-data and wifi states and the sync site; keys that already
     * exist are left untouched, so later launches keep the originally recorded values.
     */
    private void InitialiserConnexionSetting() {
        LOGGER.info("Debut InitialiserConnexionSetting");

        try {


            SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);

            if (!settings.contains("DataMobileDefault")) {
                SharedPreferences.Editor editor = settings.edit();
                try {
                    // The mobile_data setting defaults to 1 (on) when absent; if reading it
                    // throws, false is stored instead.
                    editor.putBoolean("DataMobileDefault",Settings.Secure.getInt(ContextApplicationWear.getInstance().getContentResolver(), "mobile_data", 1) == 1);
                } catch (Exception ex) {
                    editor.putBoolean("DataMobileDefault",false);
                }
                editor.commit();
            } else LOGGER.info("DataMobileDefaut déjà existant");


            if (!settings.contains("WifiDefault")) {
                SharedPreferences.Editor editor = settings.edit();


                // Relies on wifi having been assigned in onCreate before this method runs.
                editor.putBoolean("WifiDefault",getWifiStatus());

                editor.commit();
            } else LOGGER.info("WifiDefault déjà existant");


            if (!settings.contains("SiteSynchro")) {
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("SiteSynchro","synchro.app.example");

                editor.commit();
            }
        }
        catch (Exception ex) {
            LOGGER.info("Erreur : InitialiserConnexionSetting");
            LOGGER.info(ex.getMessage() );
        }
    }

    /**
     * Copies two bundled sound assets into a Notifications folder on external storage when absent,
     * then asks the media scanner to index each file on every start. Each file has its own try
     * block, so failure on the first does not skip the second; failures are toasted.
     */
    private void InitialiserSonParDefaut() {

        AssetManager assetManager = getAssets();

        try {
            String fileName="nosound.mp3";



            String outDir = Environment.getExternalStorageDirectory() + "/Notifications/";
            File outFile = new File(outDir + fileName);

            if (!outFile.exists())  {

                try (InputStream in = assetManager.open(fileName);
                     OutputStream out = new FileOutputStream(outFile)) {
                    // Copies in 1 KB chunks until read reports no more bytes; both streams close
                    // through try-with-resources even on error.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }



            // The scan request is sent even when the file already existed.
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outDir + fileName))));
        } catch (IOException ex) {
            Toast.makeText(this,ex.toString(),Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }

        try {
            String fileName = "son_alerte.ogg";


            String outDir = Environment.getExternalStorageDirectory() + "/Notifications/";
            File outFile = new File(outDir + fileName);

            if (!outFile.exists())  {

                try (InputStream in = assetManager.open(fileName);
                     OutputStream out = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }

            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outDir + fileName))));
        } catch (IOException ex) {
            Toast.makeText(this,ex.toString(),Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }





    /**
     * Created in onCreate, so it posts to the main thread.
     */
    private Handler handler;

    public Vibrator getVibrator() {
        return mVibrator;
    }

    /**
     * Set through StatusActivityReceiver when the main timer activity reports its status.
     */
    private boolean timerStarting = false;

    public boolean isTimerStarting() {
        return timerStarting;
    }

    public void setTimerStarting(boolean timerStarting) {
        this.timerStarting = timerStarting;
    }

    @Override
    public void onCreate() {


        // Recorded before anything else, because Charger, InitialiserConnexionSetting and the
        // receivers reach this object through getInstance.
        ContextApplicationWear.instance = this;
        Singleton.context = this;

        Configuration configuration = new Configuration();



        MyConnectivity.setAutoDisconnect(false);

        String	android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // While first boot is flagged, the permission activity is launched; startup continues
        // without waiting for it.
        if (isFirstBoot()) {
            Log.d("brivazo", "affecter les permissions ");


            Intent sintObj = new Intent(this, ActivitySetGrant.class);
            sintObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    |Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(sintObj);

        } else {
            Log.d("brivazo", "permission déjà activées ");
        }

        Log.d("brivazo", "On continue");

        // Must precede InitialiserConnexionSetting, which reads the wifi state through this
        // manager.
        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);


        // Mode is reset here and decided again at the end of onCreate, once profiles are loaded.
        setMode(0L);




        // Wraps the platform handler. Uncaught exceptions are logged, then passed on to the
        // previous handler.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "uncaughtException", ex);
                LOGGER.error("uncaughtException", ex);
                if (previousHandler != null) previousHandler.uncaughtException(thread, ex);

            }
        });

        // Each process start begins on menu 0.
        setLastMenu(0);

        // Needed before any activity resumes so mainActivityVisible tracks Home from the start.
        registerActivityLifecycleCallbacks( new LifeCycleObserver() );

        // Logging is configured here, so the slf4j lines that follow use the app's log setup.
        LogConfiguration.setupLog(this);

        LOGGER.info("-------------------------------------------");
        LOGGER.info("enter onCreate()");
        LOGGER.info("-------------------------------------------");

        InitialiserConnexionSetting();
        InitialiserSonParDefaut();

        MySettings.importPrefs(this);

        // Starts the bluetooth client only when bluetooth is already on; later on/off changes are
        // handled by BluetoothState.
        if(Settings.Global.getInt(ContextApplicationWear.getInstance().getContentResolver(), Settings.Global.BLUETOOTH_ON,0)==1)
        {
            Intent e = new Intent(this,BluetoothServiceClient.class);
            e.putExtra("Action", "Start");
            startService(e);
        }

        ApplicationUpdateService.start(this);



        // Gives the sync service this device's Android ID before any synchronization starts.
        WebSynchronizationService.IntentBuilder.setIDMateriel(getIDMateriel());


        LOGGER.info("Starting broadcast status for evenementvisuel/maintimer");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusActivityReceiver, new IntentFilter("com.brivazo.activity.status"));

        // The media manager's storage root is the app's databases directory.
        mediaManager = new MediaManager(this, new File(getApplicationInfo().dataDir, "databases"));

        // The alarm manager is initialised and the display receiver registered before Charger, so
        // ChargerPlanning can stop and restart them consistently.
        SystemAlarmManager.initWith(this, SystemAlarmReceiver.class);
        LocalBroadcastManager.getInstance(this).registerReceiver(displayAlarmReceiver, new IntentFilter("com.brivazo.systemalarmmanager.broadcast"));

        DateI18n.init(this);


        AlarmWebSynchronizationManager.initWith(this, AlarmWebSynchronizationReceiver.class);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 1);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        handler = new Handler();

        try {
            // Failures while loading are only printed, so the app still starts with whatever state
            // was loaded.
            ContextApplicationWear.getInstance().Charger();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }



        // The base onCreate runs only after loading is done.
        super.onCreate();

        // The bluetooth status registration happens once, here, unlike the web one, which
        // ChargerPlanning toggles.
        LocalBroadcastManager.getInstance(this).registerReceiver(synchronizationbtReceiver, new IntentFilter("com.brivazo.synchronization.updatestatusbt"));

        bluetoothState =new BluetoothState();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered with the system rather than locally, because adapter and ACL events are
        // system broadcasts.
        ContextApplicationWear.getInstance().registerReceiver(bluetoothState, filter);

        // Mode 0 when a default profile exists, 2 otherwise.
        if (profilParDefault()!=null) setMode(0L); else setMode(2L);
    }




    /**
     * Three stages, each catching its own errors: reopen the database and AppInfo, reload
     * profiles, then rebuild planning through ChargerPlanning. A failure in one stage does not
     * stop the next; a missing profile list shows a toast instead of planning.
     */
    public void Charger() {

        try {

            // Fermer l'ancienne base de données
            if (bdd != null) {
                // The old connection is closed before a new one opens, so only one BddSqlite is
                // live at a time.
                bdd.close();
                bdd = null;

            }

            bdd = new BddSqlite(this);
            appInfo = new AppInfo(bdd);
        } catch (Exception ex)
        {

        }
        try {

            if (ListeDesProfils!=null) {
                // Cleared in place before reassignment so holders of the previous list do not keep
                // stale profiles.
                ListeDesProfils.clear();
            }

            ListeDesProfils = Profil.ChargerProfils(getBdd());

        } catch (Exception ex)
        {

        }


        if (ListeDesProfils!=null) {

            try {
                ChargerPlanning();

            } catch (Exception ex)
            {

            }

        } else {
            Toast.makeText(this,getString(R.string.aucunProfil),Toast.LENGTH_SHORT).show();

        }

    }


    /**
     * Reopens the database, stops the old planner and beacon watcher, then rebuilds both and
     * toggles web sync and system alarms from the default profile. Errors from reopening the
     * database are not caught here and reach the caller; everything after is caught and ignored.
     */
    public void ChargerPlanning() {

            if (bdd != null) {
                bdd.close();
                bdd = null;

            }

            bdd = new BddSqlite(this);
            appInfo = new AppInfo(bdd);

            try {



                // The old planner and beacon watcher are stopped before new ones are built, so
                // timers from the previous profile cannot keep firing.
                if (planificateur != null) {
                    planificateur.Arreter();
                    planificateur = null;
                }


                if (presenceBeacon != null) {
                    presenceBeacon.Arreter();
                    presenceBeacon = null;
                }

                DerniereDateAlerte = null;


                // Called for its side effect: it writes the default image file if it is missing.
                getPathDefaultImage();



                if (profilParDefault()!=null) {
                    // Sequences are replaced only when a default profile exists; without one the
                    // previous map stays in place.
                    sequences = bdd.ChargerSequences(profilParDefault());





                    List<Alerte> ListeDesAlertes = bdd.chargerPlanningAlerte(sequences, profilParDefault().getID());

                    // The planner receives the profile's alerts and whether its planning is
                    // active.
                    planificateur = new Planificateur(ListeDesAlertes, profilParDefault().isPlanningActif());
                    prochaineOccurence = null;




                    // A beacon watcher is created only if at least one sequence is beacon-bound;
                    // otherwise presenceBeacon stays null.
                    if (Sequence.ContientUneBaliseSequence(sequences.values())) {
                        presenceBeacon = new PresenceBeacon(new ArrayList<Sequence>(sequences.values()), this, 10000, true);

                    }


                    // Si un profil récepteur a été set
                    if (profilParDefault().getIDProfilSynchro()!=null && profilParDefault().getIDProfilSynchro()>0) {
                        Log.d(">> ChargerPlanning","Arret recherche synch 005");
                        LocalBroadcastManager.getInstance(this).unregisterReceiver(synchronizationReceiver);
                        AlarmWebSynchronizationManager.stop();

                        Log.d(">>ChargerPlanning","Démarrage recherche synch 001");
                        LocalBroadcastManager.getInstance(this).registerReceiver(synchronizationReceiver, new IntentFilter("com.brivazo.synchronization.updatestatus"));
                        AlarmWebSynchronizationManager.start();
                    }
                        else {
                        Log.d(">> ChargerPlanning","Arret recherche synch 003");
                        LocalBroadcastManager.getInstance(this).unregisterReceiver(synchronizationReceiver);
                        AlarmWebSynchronizationManager.stop();
                    }



                    // Same stop-then-start pattern for the system alarm and the display receiver,
                    // and startNow begins scheduling immediately.
                    if (profilParDefault().isPlanningActif()) {
                        Log.d(">> ChargerPlanning","Arret du systeme alarme 002");
                        SystemAlarmManager.stop();
                        LocalBroadcastManager.getInstance(this).unregisterReceiver(displayAlarmReceiver);

                        Log.d(">> ChargerPlanning","Démarrage du systeme alarme 002");
                        LocalBroadcastManager.getInstance(this).registerReceiver(displayAlarmReceiver, new IntentFilter("com.brivazo.systemalarmmanager.broadcast"));
                        SystemAlarmManager.startNow();


                    } else {
                        Log.d(">> ChargerPlanning","Arret du systeme alarme 001");
                        SystemAlarmManager.stop();
                        LocalBroadcastManager.getInstance(this).unregisterReceiver(displayAlarmReceiver);

                    }
                } else {
                    // With no default profile both web sync and system alarms stop; planificateur
                    // and presenceBeacon stay null after the earlier teardown.
                    Log.d(">> ChargerPlanning","Arret recherche synch 002");
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(synchronizationReceiver);
                    AlarmWebSynchronizationManager.stop();

                    Log.d(">> ChargerPlanning","Arret du systeme alarme 002");

                    SystemAlarmManager.stop();
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(displayAlarmReceiver);

                }


            } catch (Exception ex)
            {

            }
        }



    @Override
    public void Reset() {
        // Clears the remembered beacon sequence so the same sequence can trigger again.
        EvtSequencePrecedenteBeacon=null;
    }

    @Override
    public void surBeaconDetecte(Sequence sequences) throws InterruptedException {



        // Repeated detections of the same sequence code are dropped. For detections A, A, B, A,
        // alarms fire for A, B and the final A.
        if (EvtSequencePrecedenteBeacon == null || EvtSequencePrecedenteBeacon.get_Code()!=sequences.get_Code()) {
            EvtSequencePrecedenteBeacon=sequences;
        } else return;

        String sDate;


        // The time shown is the detection time in HH:mm, since beacon alarms have no schedule.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

        Calendar c = Calendar.getInstance();
        long milliseconds = c.getTimeInMillis();

        Date resultdate = new Date(milliseconds);
        sDate = formatter.format(resultdate).toString();

        int iIDnotification=this.generateNotificationId();

        // Notification and screen share one id; beacon alarms are not reminders and always have
        // sound on.
        createAlarmNotification(iIDnotification,EvtSequencePrecedenteBeacon,null,null,sDate,false,true);

        LOGGER.trace("BeaconDetecte : Create Indent for EvenementVisuel.class");
        OuvrirEvenementVisuel(iIDnotification,sDate,EvtSequencePrecedenteBeacon,null,null,false,false,true);

    }

    public String getPathDefaultImage() {

        // Writes the default image lazily and returns its path whether or not the write succeeded.
        if (!new File(Singleton.GetApplicationPathSvg() + "/default.jpg").exists()) getImageParDefaut();

        return Singleton.GetApplicationPathSvg() + "/default.jpg";
    }

    public byte[] getImageParDefaut() {

        // Decodes the bundled question drawable; it is compressed to PNG, so quality 100 has no
        // effect and the bytes are PNG even though the file is named .jpg.
        Bitmap poBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.question);


        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        poBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes =stream.toByteArray();


        File FichierDefaut=new File(Singleton.GetApplicationPathSvg() + "/default.jpg");

        //Si le fichier n'existe pas, il est créé
        if (!FichierDefaut.exists()) {
            try {

                OutputStream fos = new FileOutputStream(FichierDefaut);
                fos.write(bytes, 0, bytes.length);
                fos.close();
            } catch (Exception  ex) {

            }
        }


        return bytes;
    }




    public void afficherAlarme(Sequence sequences, Etape laTache, Integer delai, Calendar dateADeclanche, boolean SonActivate)  {



        LOGGER.trace("Enter afficherAlarme");

          // A fresh id links the notification and the screen opened below.
          int iIDnotification=this.generateNotificationId();



          String sDate;

          // The displayed time comes from the scheduled trigger date, not the current time.
          SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
          long milliseconds = dateADeclanche.getTimeInMillis();
          Date resultdate = new Date(milliseconds);
          sDate = formatter.format(resultdate).toString();



        // Posts the notification first, then opens the screen with the same id and extras; neither
        // is marked as a reminder.
        createAlarmNotification(iIDnotification,sequences,laTache,delai,sDate,false,SonActivate);
        LOGGER.trace("Afficher Alarme : Create Indent for EvenementVisuel.class");

        OuvrirEvenementVisuel(iIDnotification,sDate,sequences,laTache,delai,false,false,SonActivate);



        LOGGER.trace("Exit afficherAlarme");
    }

    public void OuvrirEvenementVisuel(int iIDnotification, String sDate, Sequence sequences, Etape laTache, Integer delai, boolean RetourSurAppli, boolean IsRappel, boolean SonActivate) {
        try {
            // A two-second bright-screen wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on;
            // the timeout releases it. Failures are only logged and the activity is still started.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAGWAKELOCK);
            wakeLock.setReferenceCounted(true);
            wakeLock.acquire(2000L);
            Log.d(TAG, "WakeLock acquire");
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
        Intent myIntent = new Intent(this, EvenementVisuel.class);
        // NO_HISTORY, MULTIPLE_TASK and EXCLUDE_FROM_RECENTS keep each alarm screen out of back
        // stacks and recents.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                |Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                |Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Extras mirror those of createAlarmNotification, so the screen gets the same data from
        // either path; the sequence must not be null.
        myIntent.putExtra("TypeEvt",sequences.get_Code());
        myIntent.putExtra("NumNotification",iIDnotification);
        myIntent.putExtra("poDateDemarrage",sDate);

        // Step, delay and RetourSurAppli are added only when given, so the screen can tell absence
        // by a missing key.
        if (laTache!=null) {
            myIntent.putExtra("NumEtape",laTache.get_Noord());
        }
        if (delai!=null) {
            myIntent.putExtra("delai",delai);
        }
        if (RetourSurAppli) {
            myIntent.putExtra("RetourSurAppli", "Oui");
        }
        myIntent.putExtra("Rappel",IsRappel);
        myIntent.putExtra("SonActif",SonActivate);
        LOGGER.trace("Afficher Alarme : StartActivity");
        startActivity(myIntent);
    }




    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    private Bitmap cloneBitmap(Bitmap bm) {
        Bitmap newBitmap = Bitmap.createBitmap(bm.getWidth(),
                bm.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Matrix transform = new Matrix();
        canvas.drawBitmap(bm, transform, null);
        return bm;
    }



    public int createAlarmNotification( int iIDnotification, Sequence sequences, Etape laTache, Integer delai, String sDate, boolean IsRappel, boolean SonActivate) {

        try {

            LOGGER.trace("Afficher Alarme : create Notification Intent");

            // On API 26 and later the channel is created on each call; recreating an existing
            // channel with the same id leaves it in place.
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }


            // The tap intent carries the same extras as OuvrirEvenementVisuel, except
            // RetourSurAppli.
            Intent intent = new Intent(this, EvenementVisuel.class);
            intent.putExtra("TypeEvt", sequences.get_Code());
            intent.putExtra("NumNotification", iIDnotification);
            intent.putExtra("poDateDemarrage", sDate);

            if (laTache != null)
                intent.putExtra("NumEtape", laTache.get_Noord());
            if (delai != null) {
                intent.putExtra("delai", delai);
            }

            intent.putExtra("Rappel", IsRappel);
            intent.putExtra("SonActif", SonActivate);

            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            BitmapFactory.Options options = new BitmapFactory.Options();

                Bitmap bmpGlobal = null;

                // bmpGlobal starts null and is filled only from the sequence image or the default
                // image.
                options.inSampleSize = 4;


                LOGGER.trace("Afficher Alarme : Init notification icon");

                // The default image is used here only when the sequence file exists but fails to
                // decode. If the path is null or the file is absent, bmpGlobal stays null until the
                // API 26 branch below.
                if (sequences.getFullCheminImage() != null && new File(sequences.getFullCheminImage()).exists()) {


                    LOGGER.trace("Afficher Alarme : Read sequences image " + sequences.getCheminImage());
                    bmpGlobal = Singleton.loadFromFile(sequences.getFullCheminImage());

                    if (bmpGlobal == null) {

                        LOGGER.trace("loadFromFile return null");

                        LOGGER.trace("Afficher Alarme : Use default sequences image " + getPathDefaultImage());
                        bmpGlobal = Singleton.loadFromFile(getPathDefaultImage());

                        if (bmpGlobal == null) LOGGER.trace("loadFromFile return null");
                    }
                }


            LOGGER.trace("Afficher Alarme : Read Notification Builder");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // On API 26 and later a missing image falls back to the bundled question drawable,
                // so the icons and big picture are never null.
                if (bmpGlobal == null) bmpGlobal = BitmapFactory.decodeResource(getResources(), R.drawable.question);

                // The action uses the notification id as its request code, so each
                // notification's action button keeps the extras of its own call.
                PendingIntent contentIntent = PendingIntent.getActivity(this, iIDnotification, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.warn, null, contentIntent).build();
                // Title is the sequence title followed by the HH:mm time, e.g. "Douche - 08:30".
                String msg = sequences.get_Titre()+" - "+sDate;
                RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notif_wear);

                rv.setTextViewText(R.id.notification_title, msg);
                rv.setBitmap(R.id.imgSeq,"setImageBitmap",cloneBitmap(bmpGlobal));

                RemoteViews rvb = new RemoteViews(getPackageName(), R.layout.notif_wear_big);

                rvb.setTextViewText(R.id.notification_title, msg);
                rvb.setBitmap(R.id.imgSeq,"setImageBitmap",cloneBitmap(bmpGlobal));

                // Ongoing, so the user cannot swipe it away; CancelAlarmNotification removes it by
                // id.
                Notification notification = new NotificationCompat.Builder(this,channelId)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setLargeIcon(cloneBitmap(bmpGlobal))
                        .setSmallIcon(R.drawable.logopictotask)
                        .setContentTitle(msg)
                        .setContentText(sequences.get_Detail())
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(cloneBitmap(bmpGlobal))
                                .bigLargeIcon(cloneBitmap(bmpGlobal)))
                        .setOngoing(true)
                        .setContentIntent(PendingIntent.getActivity(this, iIDnotification, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .addAction(action)
                        .build();
                LOGGER.trace("Afficher Alarme : NotificationManagerCompat");

                // Posting again with an id already shown replaces that notification.
                NotificationManagerCompat.from(this).notify(iIDnotification, notification);

            } else {

                // Below API 26 the notification uses priority rather than a channel, and
                // setContentAction(0) makes the first action the content action on the watch.
                NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.point, null, PendingIntent.getActivity(this, iIDnotification, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();

                // Below API 26 no fallback image is applied, so the large icon can be null when
                // the sequence has no readable image.
                Notification notification = new NotificationCompat.Builder(this,channelId)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(sequences.get_Titre()+" - "+sDate)
                        .setContentText(new String(sequences.get_Detail()))
                        .setSmallIcon(R.drawable.logopictotask)
                        .setLargeIcon(bmpGlobal)
                        .setOngoing(true)
                        .setContentIntent(PendingIntent.getActivity(this, iIDnotification, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .addAction(action)
                        .extend(new NotificationCompat.WearableExtender()
                                .setContentAction(0))
                        .build();
                LOGGER.trace("Afficher Alarme : NotificationManagerCompat");

                NotificationManagerCompat.from(this).notify(iIDnotification, notification);
            }

        } catch (Exception ex) {
            // Any failure is logged and the id is still returned, so callers cannot tell whether
            // the notification was posted.
            LOGGER.error("AfficherAlarme", ex);
        }
        return iIDnotification;
    }


    public void MettreEnRappel(final int notifyID, final int codeSequence, final String sDate, final Etape etape, final Integer delai, final boolean SoundEnable) {
        // Snoozes an alarm for five minutes, keyed by its notification id; a runnable polls every
        // 500 ms until the time has passed and no visual event is on screen, then reopens the
        // screen as a reminder.
        ContextApplicationWear.Rappel rp = new ContextApplicationWear.Rappel();
        rp.codeSequence=codeSequence;

        Calendar cal = Calendar.getInstance();
        // Adding five to MINUTE rolls into the next hour, e.g. 10:58 becomes 11:03.
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 5);

        rp.heureProchaineEnMilliseconde = cal.getTimeInMillis();
        rappel.put(notifyID, rp);


                // The sequence is looked up by code when the reminder fires, from whatever map is
                // loaded at that moment.
                rp.runnable = new Runnable() {

                    @Override
                    public void run() {


                        // If the entry was removed, for example by CancelAlarmNotification, the
                        // runnable stops without reposting.
                        if (rappel.get(notifyID)!=null) {
                            if (rappel.get(notifyID).heureProchaineEnMilliseconde <= Calendar.getInstance().getTimeInMillis()) {

                                if (EvenementVisuelStatus == false) {
                                    try {

                                        // Opened with IsRappel true. If opening throws, for
                                        // example when the sequence is gone after a reload, the
                                        // error is printed and the reminder is still dropped
                                        // below.
                                        ContextApplicationWear.getInstance().OuvrirEvenementVisuel(notifyID,sDate,sequences.get(Integer.toString(codeSequence)),etape,delai,false,true,SoundEnable);
                                            } catch ( Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        // After firing, callbacks are removed and the entry
                                        // deleted, so each reminder opens the screen once.
                                        rappel.get(notifyID).handler.removeCallbacks(this);
                                        rappel.get(notifyID).handler=null;
                                        rappel.remove(notifyID);

                                    } else {
                                        // While a visual event is shown, the due reminder waits
                                        // another 500 ms rather than interrupting it.
                                        rappel.get(notifyID).handler.postDelayed(this , 500);
                                    }
                                } else {
                                    rappel.get(notifyID).handler.postDelayed(this , 500);
                                }


                            }
                            }
                        };

                    // The first check runs 500 ms after scheduling.
                    rp.handler.postDelayed(rp.runnable , 500);
                }

    public void CancelAlarmNotification(int NumNotif) {
        // Cancels the notification and drops any pending reminder for the same id, which stops its
        // polling runnable at its next tick.
        NotificationManagerCompat.from(this).cancel(NumNotif);
        if (rappel.get(NumNotif) != null) {
            rappel.remove(NumNotif);
        }
    }


    public void CancelAllAlarmNotifications() {

        // Cancels every id from 1 up to the last issued, then resets the counter so the next id is
        // 1. The synchronization notification's fixed negative id is outside this range and stays.
        int i = 1;
        for (i=1 ; i<= iIDNotification; i++) {
            CancelAlarmNotification(i);

        }
        iIDNotification=0;
    }

    @Override
    public MediaManager getMediaManager() {

        return this.mediaManager;
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Before Lollipop the drawable is wrapped and mutated through DrawableCompat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        // Renders at the drawable's intrinsic size, so the drawable must report a positive width
        // and height.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    void CreateNotificationSynchro(String title, String message) {

        // A fixed id, so each sync notification replaces the previous one, and it never collides
        // with alarm ids, which are always positive.
        int NOTIFICATION_ID = -456;

        Bitmap bmpGlobal = getBitmapFromVectorDrawable(this,R.drawable.mylogo);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        Notification notification = new NotificationCompat.Builder(this,channelId)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.logopictotask)
                .setLargeIcon(bmpGlobal)
                .setVibrate(new long[]{1000, 1000})
                .setOngoing(false)
                .extend(new NotificationCompat.WearableExtender()
                        .setContentAction(0))
                .build();
        LOGGER.trace("Afficher Alarme : NotificationManagerCompat");

        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);


    }


    /**
     * Registered for ACL and connection events too, but only adapter state changes are acted on:
     * ON starts the bluetooth client service, OFF stops it, and every state change also sends a
     * system-wide status 777 broadcast.
     */
    protected class BluetoothState extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state= intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                final Handler handler=new Handler();
                switch (state)
                {
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG,"BluetoothService : BluetoothAdapter.STATE_ON - Start service synchro");
                        Intent e = new Intent(getInstance(),BluetoothServiceClient.class);
                        e.putExtra("Action", "Start");
                        getInstance().startService(e);

                        break;
                    case BluetoothAdapter.STATE_OFF:

                        Log.d(TAG,"BluetoothService : BluetoothAdapter.STATE_OFF - Stop service synchro");
                        Intent e2 = new Intent(getInstance(),BluetoothServiceClient.class);
                        e2.putExtra("Action", "Stop");
                        getInstance().stopService(e2);

                        break;

                }

                // Sent for every adapter state, including the turning-on and turning-off
                // transitions, which change no service.
                Intent intentsendservice = new Intent();
                intentsendservice.setAction("com.brivazo.watch.tick");
                intentsendservice.putExtra("status",777);
                getInstance().sendBroadcast(intentsendservice);
            }

        }

    }


    /**
     * Only resume and pause of Home matter here; they drive mainActivityVisible, which
     * SynchronizationReceiver checks before replacing the main screen.
     */
    public class LifeCycleObserver implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {

            if (activity != null) {
                if (activity instanceof Home) mainActivityVisible = true;
            }
        }
        @Override
        public void onActivityPaused(Activity activity) {
            if (activity != null) {
                if (activity instanceof Home) mainActivityVisible = false;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }


    /**
     * Receives scheduled alarms from SystemAlarmManager through local broadcast. The private
     * constructor keeps displayAlarmReceiver the only instance, so register and unregister always
     * act on the same object.
     */
    public class DisplayAlarmReceiver extends BroadcastReceiver {

        private DisplayAlarmReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // -1 marks a missing sequence or alert id; a missing scheduledOn becomes 0, the epoch.
            int sequenceId = intent.getIntExtra("sequenceId", -1);
            int alerteId = intent.getIntExtra("alerteID", -1);
            long scheduledOn = intent.getLongExtra("scheduledOn", 0L);

            // Without the wakeUp flag the extras describe an alarm to display; with it the device
            // is only woken.
            if (!intent.getBooleanExtra("wakeUp", false)) {

                LOGGER.warn("DisplayAlarmReceiver sequenceId {} scheduleOn {} ", sequenceId, DateUtils.get().formatDateTime(scheduledOn));

                if (sequenceId != -1) {

                    Sequence sequence = getSequences().get(Integer.toString(sequenceId));

                    Alerte alerte = null;
                    // Linear search over the planner's alerts; if several share the id, the last
                    // one wins. It relies on a planner being loaded.
                    for (Alerte uneAlerte : planificateur.getAlertes()) {
                        if (uneAlerte.getId().intValue() == alerteId) {
                            alerte = uneAlerte;
                        }
                    }

                    if (sequence != null && alerte != null) {

                        // The scheduled time, not the delivery time, is shown on the alarm.
                        Calendar dateADeclanche = Calendar.getInstance();
                        dateADeclanche.setTimeInMillis(scheduledOn);

                        LOGGER.trace("DisplayAlarmReceiver afficherAlarm()");

                        // With no visual event on screen the full alarm is shown; otherwise only a
                        // notification marked as a reminder is posted, stamped with the current
                        // time.
                        if (!isEvenementVisuelStatus()) {
                            afficherAlarme(sequence, null, null, dateADeclanche, alerte.isSonActif());
                        } else {
                            // an alarm is already displayed: only notify and schedule a reminder
                            int iIDnotification = generateNotificationId();

                            String sDate = new SimpleDateFormat("HH:mm").format(new Date(Calendar.getInstance().getTimeInMillis())).toString();

                            createAlarmNotification(iIDnotification, sequence, null, null, sDate, true, alerte.isSonActif());

                            // A reminder is scheduled only if the default profile enables
                            // automatic reminders.
                            if (profilParDefault().isRappelAutomatique()) {
                                getInstance().MettreEnRappel(iIDnotification, sequence.get_Code(), sDate, null, null, alerte.isSonActif());
                            }
                        }
                    } else {
                        LOGGER.warn("DisplayAlarmReceiver sequences == null");
                    }
                } else {
                    LOGGER.warn("DisplayAlarmReceiver sequenceId == -1");
                }
            } else {
                final Handler handler = new Handler();
                // Runs on the main thread; the partial wake lock with ACQUIRE_CAUSES_WAKEUP has no
                // timeout, so the delayed release is what frees it.
                handler.post(() -> {
                    PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, TAGWAKELOCK);
                    wakeLock.acquire();

                    Intent wakeUpIntent = new Intent(ContextApplicationWear.this, WakeUpActivity.class);
                    wakeUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(wakeUpIntent);

                    // release the wake lock after 20 seconds
                    handler.postDelayed(() -> wakeLock.release(), 20000L);
                });
            }
        }
    }


    /**
     * No-op implementation, so a listener can extend it and override only the callbacks it needs.
     */
    public static class DefaultUpdateListenerAdapter implements UpdateListener {

        @Override
        public void updateEnd(int version) {
        }

        @Override
        public void updatePending(int version) {
        }

        @Override
        public void updateProgress() {
        }

        @Override
        public void updateStart() {
        }
    }


    /**
     * Callbacks around repository updates: updateEnd receives the version after local data has
     * been reloaded, and updatePending receives a newer version before its download starts.
     */
    public interface UpdateListener {
        void updateEnd(int version);

        void updatePending(int version);

        void updateProgress();

        void updateStart();
    }

}
