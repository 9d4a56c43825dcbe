/*
 * Runs each connectivity request (synchro check, cancellation mail, help mail with GPS, GPS
 * update, app-update check) on its own worker thread, after setting Wi-Fi, mobile data and
 * airplane mode to match stored preferences and pinging the synchronization site. onHandleIntent
 * puts the request in the static listThread map, keyed by thread id, and gerer does the work on
 * that thread. Mail and GPS requests finish on the worker thread, while synchro and app-update
 * requests keep their entry until a local broadcast reaches one of the two receivers. The mail and
 * GPS branches and both receivers release the wake lock and remove the entry under the listThread
 * lock. They then either turn connections off, when auto-disconnect is set and nothing counted is
 * left, or start AlarmWebSynchronizationManager; IntentBuilder makes the intents with the extras
 * gerer reads.
 */
package com.brivazo.common.systeme;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;

import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.R;
import com.brivazo.common.InterfaceContext;
import com.brivazo.common.synchronization.web.AlarmWebSynchronizationManager;
import com.brivazo.common.synchronization.web.WebSynchronizationService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Service utilisé pour gérer les connexions (vérification de celles-ci, synchronisation, mise à jour de position GPS, envoi de mails, mise à jour de l'application)
 */

public class MyConnectivity extends IntentService {
    private final Logger LOGGER;
    static final String TAG = "MyConnectivity";

    private final String TAG_WAKELOCK = "MyConnectivity_WKL";
    //TPS_PAR_DEFAUT en cas de valeur non enregistrée
    private final Integer TPS_PAR_DEFAUT = 30000;

    /**
     * Channel used for the foreground notification on Android 8 and later.
     */
    private final String channelId = "channel-sync";
    private final String channelName = "Synchro BrivaZo";


    /**
     * Static, so it outlives each service instance; worker threads and both receivers share it,
     * and removals and counts are done while holding the map's own monitor.
     */
    private static ListThread listThread;

    /**
     * Null until setAutoDisconnect is called; BroadcastReceiverSynchro treats null as off.
     */
    private static Boolean autoDisconnect;

    /**
     * Insertion-ordered map of running requests, keyed by worker thread id; it does no locking of
     * its own, so callers synchronize on the map object.
     */
    static class ListThread extends LinkedHashMap<Long, MyThreadConnect> {
        /**
         * Before storing, installs an uncaught-exception handler on the worker thread, so a thread
         * that dies on an exception removes its own entry; otherwise a dead entry with retry count
         * 0 would keep counting as alive and hold back auto-disconnect.
         */
        @Override
        public MyThreadConnect put(Long key, MyThreadConnect value) {
            value.myThread.setUncaughtExceptionHandler((t, e) -> {
                Log.e("WebSynchro - ListThread", "uncaughtException: " + e.getMessage());
                Log.e("WebSynchro", "Error on thread " + t.getName());
                e.printStackTrace();
                // The handler runs on the dying thread, so it takes the same map lock as every
                // other remover.
                synchronized (this) {
                    remove(t.getId());
                }
            });
            return super.put(key, value);
        }

        /**
         * Counts entries whose retry count is 0, not threads that are actually alive: an entry
         * waiting to retry after a failed ping has count 1 and is left out. For example, two
         * synchro entries plus one retrying mail entry give 2.
         */
        int getAliveThreadCount() {
            int countAlive = 0;
            for (Map.Entry<Long, MyThreadConnect> entry : this.entrySet())
                if (entry.getValue().getRetryCount() == 0)
                    countAlive++;
            return countAlive;
        }

        /**
         * Builds the debug report logged by onHandleIntent; the header shows counted/total, e.g.
         * "Thread count : 2/3". Callers hold the map lock because it iterates the entries.
         */
        String getInfoState() {
            StringBuilder builder = new StringBuilder();
            builder.append("--------------Threads State--------------\n");
            builder.append("Thread count : ").append(getAliveThreadCount()).append("/").append(Integer.toString(this.size())).append("\n");
            for (Map.Entry<Long, MyThreadConnect> entry : this.entrySet()) {
                builder.append("Name : ").append(entry.getValue().myThread.getName()).append("\n");
                builder.append("- isAlive : ").append(entry.getValue().myThread.isAlive()).append("\n");
                builder.append("- isInterrupt : ").append(entry.getValue().myThread.isInterrupted()).append("\n");
                builder.append("- Retry : ").append(Integer.toString(entry.getValue().getRetryCount())).append("\n");
            }
            builder.append("-----------------------------------------\n");
            return builder.toString();
        }
    }

    /**
     * Pairs one request with the worker thread that runs it; inner, non-static class so the thread
     * body can call gerer. The retry count it keeps is read both by that thread's loop and by
     * getAliveThreadCount.
     */
    class MyThreadConnect {
        /**
         * Replaced on every gerer pass; the receivers release the current one through this field
         * when a synchro or app-update request ends.
         */
        public PowerManager.WakeLock wakeLock;
        private int retry = 0;

        public Thread myThread;

        public MyThreadConnect(Intent intent) {
            // The name is set after construction because the thread id is only known then, e.g.
            // "action.connectivity.sendmail-42".
            // gerer runs again on this thread while a retry is pending.
            myThread = new Thread(() -> {
                do {
                    gerer(intent);
                } while (getRetryCount() > 0);
            }, "MyConnectivityManager");
            myThread.setName(intent.getAction() + "-" + Long.toString(myThread.getId()));
        }

        /**
         * This is called from the worker thread itself, so Thread.currentThread() is myThread. A
         * positive value adds a "Retry-" prefix to the current name unless it already has one;
         * zero keeps the name as it is.
         */
        void setRetryCount(int value) {
            if (value > 0 && !Thread.currentThread().getName().startsWith("Retry-"))//c'est un retry
                myThread.setName("Retry-" + Thread.currentThread().getName());
            else
                myThread.setName(Thread.currentThread().getName());
            this.retry = value;
        }

        int getRetryCount() {
            return this.retry;
        }
    }

    static {
        listThread = new ListThread();
    }


    /**
     * Public no-argument constructor, which the system uses to create the service; both
     * constructors set up the same logger.
     */
    public MyConnectivity() {
        super("MyConnectivity");
        LOGGER = LoggerFactory.getLogger(MyConnectivity.class);
    }

    public MyConnectivity(String name) {
        super(name);
        LOGGER = LoggerFactory.getLogger(MyConnectivity.class);
    }

    /**
     * Static, so the setting applies to every instance and to both receivers.
     */
    public static void setAutoDisconnect(Boolean value) {
        autoDisconnect = value;
    }

    public static Boolean isAutoDisconnect() {
        return autoDisconnect;
    }

    /**
     * Does not do the work on IntentService's own worker: it only builds the entry, starts a new
     * thread and returns, so several requests can run at the same time.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // On Android 8 and later the service goes to the foreground with an indeterminate progress
        // notification; creating a channel whose id already exists does not add a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
            Notification mBuilder = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.logopictotask)
                    .setContentTitle("BrivaZo")
                    .setContentText("Connexion Internet")
                    .setProgress(0, 0, true)
                    .setAutoCancel(true)
                    .build();
            startForeground(1, mBuilder);
        }
        Log.d("WebSynchro", "Action " + intent.getAction());
        LOGGER.trace("{} Action {}", TAG, intent.getAction());
        MyThreadConnect myThreadConnect = new MyThreadConnect(intent);
        // The entry must be in the map before the thread starts, because gerer's first step looks
        // up its own thread id in listThread.
        synchronized (listThread) {
            listThread.put(myThreadConnect.myThread.getId(), myThreadConnect);
        }
        myThreadConnect.myThread.start();
        // getInfoState iterates the map, so it runs under the lock; the started thread may already
        // have renamed itself or changed its retry count.
        synchronized (listThread) {
            LOGGER.trace("{} {}", TAG, listThread.getInfoState());
            Log.d("WebSynchro", listThread.getInfoState());
        }
    }

    /**
     * One pass over a request on its worker thread: apply connection preferences, ping the site,
     * then dispatch on the action or handle the failure. Returning with the entry's retry count at
     * 1 makes MyThreadConnect call it again; returning with 0 ends the thread.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void gerer(Intent intent) {
        // Resetting on every pass makes each retry count as alive again, and makes the failure
        // branch always set the count to exactly 1.
        listThread.get(Thread.currentThread().getId()).setRetryCount(0);

        // A new wake lock that brightens and wakes the screen is made on each pass and stored in
        // the entry, so a receiver can release the current one later.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = pm.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG_WAKELOCK);

        (listThread.get(Thread.currentThread().getId())).wakeLock = wakelock;

        // Read before the wake lock is acquired, so it reflects the screen state before the lock
        // can turn the screen on.
        boolean screenOn = isScreenOn();

        // Tells listeners whether the screen was on; app-update checks send nothing. These go out
        // on the same action BroadcastReceiverSynchro listens to, but their status values are not
        // in its case list, so it ignores them.
        if (!intent.getAction().equals(IntentBuilder.ACTION_VERIFIER_MISE_A_JOUR_APP)) {
            if (screenOn) {
                Log.d("WebSynchro", "Interactive");
                Intent intentAlarm = new Intent();
                intentAlarm.setAction("com.brivazo.synchronization.updatestatus");
                intentAlarm.putExtra("status", 2078);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentAlarm);

            } else {
                Log.d("WebSynchro", "No Interactive !");
                Intent intentAlarm = new Intent();
                intentAlarm.setAction("com.brivazo.synchronization.updatestatus");
                intentAlarm.putExtra("status", 2013);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentAlarm);
            }
        }

        // Held until the request ends; each branch releases it either directly or through a
        // receiver.
        wakelock.acquire();
        // Applies the stored Wi-Fi and mobile-data preferences; the method returns true on every
        // path that returns, so the ping loop follows.
        if (VerifierEtatConnexionEtActiveConnexion(getApplicationContext())) {
            Ping myPing = null;
            // compteur counts failed pings, each followed by a 2 s sleep, and the loop stops once
            // it passes 30. That allows at most 31 pings and about 62 s of waiting. A
            // MalformedURLException leaves myPing null, which ends the loop after one wait.
            int compteur = 0;
            do {
                try {
                    // ping opens a raw Socket on the site's port, 443 when SiteSynchro names none.
                    myPing = ping(new URL("https://" + ((InterfaceContext) getApplicationContext()).getWebSiteSynchro() + "/"), getApplicationContext());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    myPing = null;
                }
                if ((myPing == null) || (!myPing.myReturn)) {
                    compteur++;
                    try {
                        Thread.sleep(2000);
                        Log.d("WebSynchro", "waiting connection : failed ping");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            while ((compteur <= 30) && (myPing != null) && (!myPing.myReturn));
            if ((myPing != null) && myPing.myReturn) {
                Log.d("WebSynchro", "Connexion : ping ok");
                if (intent.getAction() != null) {
                    if (intent.getAction().equals(IntentBuilder.ACTION_VERIFIER_SYNCHRO)) {
                        // Communication avec service de synchro
                        Log.d("WebSynchro", "Verify synchro");
                        // The entry and the held wake lock stay in place;
                        // BroadcastReceiverSynchro, matched by this thread id, releases and
                        // removes them once WebSynchronizationService reports a final status. The
                        // receiver is registered before startService so it is in place before the
                        // service can answer, and the static field keeps only the latest one.
                        BroadcastReceiverSynchro receiver = new BroadcastReceiverSynchro();
                        receiver.idThread = Thread.currentThread().getId();
                        broadcastReceiverSynchro = receiver;
                        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter("com.brivazo.synchronization.updatestatus"));
                        Intent synchroIntent = WebSynchronizationService.IntentBuilder.toCheck(getApplicationContext()).setIDThread(Thread.currentThread().getId()).build();
                        getApplicationContext().startService(synchroIntent);
                    } else if (intent.getAction().equals(IntentBuilder.ACTION_ENVOI_MAIL)) {
                        // Type must be non-null; only the ANNULATION type sends a mail, and the
                        // cleanup below runs for every type.
                        if (intent.getStringExtra("Type").equals("ANNULATION")) {
                            Log.d("WebSynchro", "gerer: MAIL sur seq " + intent.getStringExtra("Titre"));
                            EnvoyerMailAnnulation(intent.getStringExtra("Mail"), intent.getStringExtra("Titre"), intent.getStringExtra("Nom"));
                        }

                        // Finishing steps for the mail and GPS branches: drop this entry, then
                        // turn connections off if auto-disconnect is set and no counted entry
                        // remains, otherwise restart the synchronization alarm. The wake lock is
                        // released after the map lock is let go.
                        synchronized (listThread) {

                            listThread.remove(Thread.currentThread().getId());

                            if (isAutoDisconnect()) {
                                if (listThread.getAliveThreadCount() == 0)
                                    DesactiverConnexions(this.getApplicationContext());
                            } else
                                AlarmWebSynchronizationManager.start();
                        }
                        wakelock.release();
                    } else if (intent.getAction().equals(IntentBuilder.ACTION_ENVOI_MAIL_AIDE)) {
                        Log.d("WebSynchro", "Send mail for help - GPS");
                        // Posts the position first, then sends the mail; -1 stands for a
                        // coordinate missing from the intent, and EnvoyerMail leaves such a
                        // coordinate out of its URL.
                        MettreAJourGPS(intent.getStringExtra("Login"), intent.getStringExtra("Mdp"), intent.getStringExtra("Guid"), intent.getStringExtra("IDMateriel"), intent.getDoubleExtra("Latitude", -1), intent.getDoubleExtra("Longitude", -1));
                        Log.d("WebSynchro", "Send mail for help - mail");
                        EnvoyerMail(intent.getStringExtra("Nom"), intent.getStringExtra("Mail"), intent.getStringExtra("Objet"), intent.getStringExtra("Corps"), intent.getDoubleExtra("Latitude", -1), intent.getDoubleExtra("Longitude", -1));

                        // Same finishing steps as the cancellation-mail branch.
                        synchronized (listThread) {

                            listThread.remove(Thread.currentThread().getId());

                            if (isAutoDisconnect()) {
                                if (listThread.getAliveThreadCount() == 0)
                                    DesactiverConnexions(this.getApplicationContext());
                            } else
                                AlarmWebSynchronizationManager.start();
                        }
                        wakelock.release();

                    } else if (intent.getAction().equals(IntentBuilder.ACTION_MAJ_GPS)) {
                        Log.d("WebSynchro", "Send mail for help - GPS 2");
                        // Only posts the position; no mail is sent.
                        MettreAJourGPS(intent.getStringExtra("Login"), intent.getStringExtra("Mdp"), intent.getStringExtra("Guid"), intent.getStringExtra("IDMateriel"), intent.getDoubleExtra("Latitude", -1), intent.getDoubleExtra("Longitude", -1));

                        // Same finishing steps as the cancellation-mail branch.
                        synchronized (listThread) {

                            listThread.remove(Thread.currentThread().getId());

                            if (isAutoDisconnect()) {
                                if (listThread.getAliveThreadCount() == 0)
                                    DesactiverConnexions(this.getApplicationContext());
                            } else
                                AlarmWebSynchronizationManager.start();
                        }
                        wakelock.release();
                    } else if (intent.getAction().equals(IntentBuilder.ACTION_VERIFIER_MISE_A_JOUR_APP)) {
                        // As with the synchro check, the entry and wake lock stay in place.
                        // BroadcastReceiverUpdateApp ends the request when
                        // ApplicationUpdateService reports terminated progress for this thread id,
                        // and the static field lets that receiver unregister itself later.
                        broadcastReceiverUpdateApp = new BroadcastReceiverUpdateApp();
                        IntentFilter filter = new IntentFilter("com.brivazo.watch.applicationupdate");
                        filter.addAction("com.brivazo.watch.applicationupdateprogress");
                        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiverUpdateApp, filter);
                        ApplicationUpdateService.start(getApplicationContext(), Thread.currentThread().getId());
                    }
                }
            } else {
                // Pas de ping
                Intent intentAlarm = new Intent();
                // Status -22 tells listeners the ping failed; it is sent through
                // Singleton.context, not this service.
                intentAlarm.setAction("com.brivazo.synchronization.updatestatus");
                intentAlarm.putExtra("status", -22);
                LocalBroadcastManager.getInstance(Singleton.context).sendBroadcast(intentAlarm);


                Log.d("WebSynchro", "No connection");


                // The retry count goes to 1, so this entry stops counting as alive, and the
                // disconnect check below can turn connections off even though this thread will
                // retry. gerer resets the count to 0 on entry, so it never goes above 1. The
                // thread name gains the "Retry-" prefix once.
                Log.d("WebSynchro", "set Thread to retry");
                MyThreadConnect myThread = listThread.get(Thread.currentThread().getId());
                int retry = myThread.getRetryCount() + 1;
                myThread.setRetryCount(retry);


                // When auto-disconnect is off nothing happens here; the alarm or the retry below
                // takes over.
                synchronized (listThread) {


                    if (isAutoDisconnect()) {
                        Log.d("WebSynchro", "Autodisconnect");

                        if (listThread.getAliveThreadCount() == 0) {
                            Log.d("WebSynchro", "Stop connection : 0 thread active");
                            DesactiverConnexions(this.getApplicationContext());
                        } else
                            AlarmWebSynchronizationManager.start();
                    }
                }
                // Released before the wait, so no wake lock is held during the retry delay; the
                // next pass creates and acquires a new one.
                wakelock.release();
                // programmer une nouvelle alarme
                if (intent.getAction().equals(IntentBuilder.ACTION_VERIFIER_SYNCHRO)) {
                    Log.d("WebSynchro", "Schedule for next alarm synchro");
                    // Unregisters only a receiver tagged with this thread's id, since another
                    // synchro request may own the static field.
                    BroadcastReceiverSynchro receiver = broadcastReceiverSynchro;
                    if (receiver != null && receiver.idThread == Thread.currentThread().getId()) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
                        broadcastReceiverSynchro = null;
                    }
                    // Removing the entry and setting the count back to 0 ends the loop in
                    // MyThreadConnect, so synchro checks are not retried on this thread; the
                    // restarted alarm brings the next check.
                    synchronized (listThread) {
                        listThread.remove(Thread.currentThread().getId());
                    }
                    myThread.setRetryCount(0);
                    AlarmWebSynchronizationManager.start();

                } else {
                    // Other actions wait TpsMajPlanning milliseconds (30000 by default, i.e. 30 s)
                    // and run gerer again on the same thread, keeping the same entry. There is no
                    // retry limit; gerer returns and the loop in MyThreadConnect calls it again.
                    Log.d("WebSynchro", "Restart service TPS");
                    // The app-update receiver goes away before the wait; a later successful pass
                    // registers a new one.
                    if (intent.getAction().equals(IntentBuilder.ACTION_VERIFIER_MISE_A_JOUR_APP)) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiverUpdateApp);
                        broadcastReceiverUpdateApp = null;
                    }
                    // Read from the "Picto" preferences, not "MyPref", as a long number of
                    // milliseconds.
                    SharedPreferences prefs = getSharedPreferences("Picto", MODE_PRIVATE);
                    long tpsAttendreVerif = prefs.getLong("TpsMajPlanning", TPS_PAR_DEFAUT);
                    try {
                        Thread.sleep(tpsAttendreVerif);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    Log.d("WebSynchro", ">> finished delay : start service ");
                }
            }
        } else {
            //Pas de connexion internet
            wakelock.release();
        }
    }

    /**
     * Static, so each holds only the most recently registered receiver of its kind; the synchro
     * receiver's idThread tells which thread it belongs to.
     */
    private static BroadcastReceiverSynchro broadcastReceiverSynchro;
    private static BroadcastReceiverUpdateApp broadcastReceiverUpdateApp;

    /**
     * Ends an app-update request: only a broadcast carrying a progressData extra whose
     * isTerminated is true does anything; other progress broadcasts are ignored.
     */
    class BroadcastReceiverUpdateApp extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction() != null)) {
                if (intent.getAction().equals("com.brivazo.watch.applicationupdate") || intent.getAction().equals("com.brivazo.watch.applicationupdateprogress")) {
                    Log.d("WebSynchro", "reception info maj update app ");


                    if (intent.hasExtra("progressData")) {
                        if (((ApplicationUpdateService.UpdateProgressData) intent.getSerializableExtra("progressData")).isTerminated()) {
                            Log.d("WebSynchro", "fin  verification mise à jour app: ");


                            synchronized (listThread) {
                                // The IDThread extra, -1 when absent, picks the entry. Any
                                // exception from the release, such as releasing a lock that is no
                                // longer held, is swallowed so the entry is still removed.
                                Long i = intent.getLongExtra("IDThread", -1);
                                try {
                                    if (listThread.containsKey(i)) {
                                        listThread.get(i).wakeLock.release();
                                    }
                                } catch (Exception ex) {
                                    ex.getMessage();
                                }
                                Log.d("WebSynchro", "Thread terminé " + java.lang.Long.toString(intent.getLongExtra("IDThread", -1)));
                                Log.d("WebSynchro", "Thread count " + Integer.toString(listThread.size()));
                                Log.d("WebSynchro", "Thread count removing");
                                listThread.remove(intent.getLongExtra("IDThread", -1));
                                Log.d("WebSynchro", "Thread count " + Integer.toString(listThread.size()));

                                // Uses the full map size rather than the alive count, so an entry
                                // waiting to retry also keeps connections on.
                                if (isAutoDisconnect()) {
                                    if (listThread.size() == 0)
                                        DesactiverConnexions(getApplicationContext());
                                } else
                                    AlarmWebSynchronizationManager.start();
                            }
                            // Unregisters the static receiver and clears the field, so listening
                            // stops after the first terminated update.
                            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiverUpdateApp);
                            broadcastReceiverUpdateApp = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a synchro check when WebSynchronizationService reports one of the final statuses for
     * this receiver's thread.
     */
    class BroadcastReceiverSynchro extends BroadcastReceiver {
        // Id of the thread whose synchro check this receiver follows.
        long idThread = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction().equals("com.brivazo.synchronization.updatestatus"))) {
                // A missing status extra also reads as -1. A final status carrying another
                // thread's id breaks out without touching anything, so concurrent checks each wait
                // for their own result.
                switch (intent.getIntExtra("status", -1)) {
                    // Statuts de fin de synchronisation
                    case -1:
                    case 0:
                    case 1976:
                    case 1977: {
                        if (intent.getLongExtra("IDThread", -1) != idThread)
                            break;
                        Log.d("WebSynchro", "fin synchro verification: ");
                        synchronized (listThread) {
                            Long i = intent.getLongExtra("IDThread", -1);
                            try {
                                if (listThread.containsKey(i)) {
                                    listThread.get(i).wakeLock.release();
                                }
                            } catch (Exception ex) {
                                ex.getMessage();
                            }
                            Log.d("WebSynchro", "Thread terminé " + java.lang.Long.toString(i));
                            Log.d("WebSynchro", "Thread count " + Integer.toString(listThread.size()));
                            Log.d("WebSynchro", "Thread count removing");
                            listThread.remove(intent.getLongExtra("IDThread", -1));
                            Log.d("WebSynchro", "Thread count " + Integer.toString(listThread.size()));

                            // Null counts as off here. Only when auto-disconnect is off does the
                            // service also leave the foreground on Android 8 and later.
                            if (isAutoDisconnect() != null && isAutoDisconnect() == true) {
                                if (listThread.size() == 0)
                                    DesactiverConnexions(getApplicationContext());
                            } else {
                                AlarmWebSynchronizationManager.start();

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//si Oreo
                                    stopForeground(true);
                                }
                            }
                        }
                        // Unregisters itself even if the static field already points at a newer
                        // receiver, and clears the field only when it still points here.
                        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
                        if (broadcastReceiverSynchro == this)
                            broadcastReceiverSynchro = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Local broadcast on com.brivazo.myconnectivity.status with a free-text message extra.
     */
    void sendMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.brivazo.myconnectivity.status");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Matches Wi-Fi and mobile data to the MyPref settings, both false when missing. Wi-Fi is
     * switched on and reconnected when WifiDefault is set and already off, and switched off
     * otherwise. The mobile-data part runs only when Grant.isRooted() and
     * myTelephony.isContainASim(context) both hold. Returns true on every path that returns.
     */
    @SuppressWarnings("deprecation")
    public static boolean VerifierEtatConnexionEtActiveConnexion(Context context) {
        // On vérifie les réglages de l'utilisateur s'il veut que l'on
        // démarre les connexions(data/wifi) s'il sont inactives
        SharedPreferences preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        boolean dataMobile = preferences.getBoolean("DataMobileDefault", false);
        Log.d("WebSynchro", "Démarrage des connexions");

        boolean wifiDef = preferences.getBoolean("WifiDefault", false);
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiDef) {
            if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
                wifi.reconnect();
            }
        }
        else
            try {
                // Any exception from switching Wi-Fi off is printed and ignored, so the
                // mobile-data step still runs.
                wifi.setWifiEnabled(false);
            }
            catch(Exception ex){ex.printStackTrace();}

        if (Grant.isRooted() && (myTelephony.isContainASim(context))) {
            if (dataMobile) {
                // Désactivation mode avion si activé
                int status = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
                if (status == 1) {
                    Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                    try {
                        Grant.CallBroadcast("android.intent.action.AIRPLANE_MODE", "false");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Mobile data is enabled only after airplane mode has been turned off.
                Grant.SetDataMobile(true);
            } else {
                // l'utilisateur ne veut pas de la dataMobile
                Grant.SetDataMobile(false);
                int status = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
                if (status == 0) {
                    Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
                    try {
                        Grant.CallBroadcast("android.intent.action.AIRPLANE_MODE", "true");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return true;
    }

    /**
     * Turns connections off, again following MyPref. Wi-Fi goes off only when WifiDefault is set,
     * and mobile data is cut by turning airplane mode on, only with DataMobileDefault set on a
     * rooted device that has a SIM. AlarmWebSynchronizationManager.start() runs on every call,
     * after the switches.
     */
    public static void DesactiverConnexions(Context context) {
        Log.d("WebSynchro", "Debut DesactiverConnexions");
        SharedPreferences preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        boolean wifiDef = preferences.getBoolean("WifiDefault", false);
        boolean dataMobile = preferences.getBoolean("DataMobileDefault", false);
        // On vérifie les réglages de l'utilisateur s'il veut que l'on coupe les connexions(data/wifi) s'il sont inactives
        if (wifiDef) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(false);
        }
        // on coupe les données mobiles via le mode avion
        if (Grant.isRooted() && dataMobile && (myTelephony.isContainASim(context))) {
            Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1);
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            try {
                Grant.CallBroadcast("android.intent.action.AIRPLANE_MODE", "true");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AlarmWebSynchronizationManager.start();
        Log.d("WebSynchro", "Fin DesactiverConnexions");
    }

    /**
     * Created lazily, once, by setwifilock and shared by all callers.
     */
    private static WifiManager.WifiLock wifiLock;

    /**
     * Toggles the shared full-mode Wi-Fi lock: a call acquires it when it is not held and releases
     * it when it is, so calls must come in pairs.
     */
    public static void setwifilock(Context context) {

        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //this can be WIFI_MODE_FULL, WIFI_MODE_FULL_HIGH_PERF, or WIFI_MODE_SCAN_ONLY, depending on your needs
        if (wifiLock == null)
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        WifiManager.WifiLock lock = wifiLock;
        if (lock.isHeld()) {
            lock.release();
        } else {
            lock.acquire();
        }
    }

    @Nullable
    String getNetworkType(Context context) {
        String networkName = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null)
            networkName = info.getTypeName();
        return networkName;
    }

    /**
     * A network that is still connecting counts as connected.
     */
    boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Result of one ping; the defaults describe a failure: net NO_CONNECTION, and dns and cnt at
     * Integer.MAX_VALUE until measured.
     */
    private class Ping {
        public boolean myReturn = false;
        public String net = "NO_CONNECTION";
        public String host = "";
        public String ip = "";
        public int dns = Integer.MAX_VALUE;
        public int cnt = Integer.MAX_VALUE;
    }

    /**
     * Times the DNS lookup (dns) and the TCP connect (cnt) in milliseconds by resolving the host
     * and opening and closing a socket; no HTTP request is sent. For example, a 40 ms lookup and a
     * 120 ms connect give dns 40 and cnt 120. Without a connected network it returns the failure
     * defaults rather than null, so gerer keeps retrying; any exception gives myReturn false.
     */
    private Ping ping(URL url, Context context) {
        Ping ret = new Ping();
        if (isNetworkConnected(context)) {
            ret.net = getNetworkType(context);
            try {
                long begin = System.currentTimeMillis();
                String ip = InetAddress.getByName(url.getHost()).getHostAddress();
                long now = System.currentTimeMillis();
                new Socket(ip, url.getPort() == -1 ? url.getDefaultPort() : url.getPort()).close();
                long end = System.currentTimeMillis();
                ret.dns = (int) ((now - begin));
                ret.cnt = (int) ((end - now));
                ret.host = url.getHost();
                ret.ip = ip;
                ret.myReturn = true;
            } catch (Exception e) {
                Log.e(TAG, "WebSynchro ping: Unable to ping");
                Log.e("TAG", e.getMessage());
                ret.myReturn = false;
            }
        }
        return ret;
    }

    /**
     * From API 20 the screen counts as on if any display is ON or UNKNOWN, and as off when no
     * display qualifies; earlier versions use PowerManager.isScreenOn.
     */
    private boolean isScreenOn() {
        if (android.os.Build.VERSION.SDK_INT >= 20) {
            DisplayManager displayManager = (DisplayManager) this.getSystemService(DISPLAY_SERVICE);
            for (Display display : displayManager.getDisplays()) {
                if (display.getState() == Display.STATE_ON
                        || display.getState() == Display.STATE_UNKNOWN) {
                    return true;
                }
            }
            return false;
        } else {
            PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
            return powerManager.isScreenOn();
        }
    }

    /**
     * Builds the service intents. Each factory fixes the action, setters fill fields, and build
     * copies into extras only the fields listed in that action's case, under the keys gerer reads.
     * Fields outside that list are dropped; the app-update action has no case, so its intent
     * carries only the action.
     */
    public static class IntentBuilder {
        public static final String ACTION_VERIFIER_SYNCHRO = "action.connectivity.synchroverification";
        public static final String ACTION_ENVOI_MAIL = "action.connectivity.sendmail";
        public static final String ACTION_ENVOI_MAIL_AIDE = "action.connectivity.sendmailhelp";
        public static final String ACTION_MAJ_GPS = "action.connectivity.updategps";
        public static final String ACTION_VERIFIER_MISE_A_JOUR_APP = "action.connectivity.appupdate";

        private Context context;
        private String action;
        private String serveur;
        private String nom;
        private String login;
        private String mdp;
        private String guid;
        private String iDMateriel;
        private String type;
        private String titre;
        private Double latitude;
        private Double longitude;
        private String heure;
        private String mail;
        private String objet;
        private String corps;
        private boolean interactive = false;

        /**
         * Private, so every builder starts from one of the to... factories, which set the action.
         */
        private IntentBuilder(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        /**
         * Each setter stores one value and returns the builder for chaining; nothing is checked
         * until build.
         */
        public IntentBuilder setNom(String value) {
            this.nom = value;
            return this;
        }

        public IntentBuilder setType(String value) {
            this.type = value;
            return this;
        }

        public IntentBuilder setMail(String value) {
            this.mail = value;
            return this;
        }

        public IntentBuilder setTitre(String value) {
            this.titre = value;
            return this;
        }

        public IntentBuilder setServeur(String value) {
            this.serveur = value;
            return this;
        }

        public IntentBuilder setLogin(String value) {
            this.login = value;
            return this;
        }

        public IntentBuilder setMdp(String value) {
            this.mdp = value;
            return this;
        }

        public IntentBuilder setGuid(String value) {
            this.guid = value;
            return this;
        }

        public IntentBuilder setIDMateriel(String value) {
            this.iDMateriel = value;
            return this;
        }

        public IntentBuilder setLatitude(Double value) {
            this.latitude = value;
            return this;
        }

        public IntentBuilder setLongitude(Double value) {
            this.longitude = value;
            return this;
        }

        public IntentBuilder setHeure(String value) {
            this.heure = value;
            return this;
        }

        public IntentBuilder setObjet(String value) {
            this.objet = value;
            return this;
        }

        public IntentBuilder setCorps(String value) {
            this.corps = value;
            return this;
        }

        public IntentBuilder setInteractive(Boolean value) {
            this.interactive = value;
            return this;
        }

        public static IntentBuilder toVerifySynchro(Context context) {
            return new IntentBuilder(context, ACTION_VERIFIER_SYNCHRO);
        }

        /**
         * Same action as toVerifySynchro, with the Interactive extra set to true.
         */
        public static IntentBuilder toVerifySynchroInteractive(Context context) {
            IntentBuilder intentBuilder = new IntentBuilder(context, ACTION_VERIFIER_SYNCHRO);
            intentBuilder.setInteractive(true);
            return intentBuilder;
        }

        public static IntentBuilder toSendMail(Context context) {
            return new IntentBuilder(context, ACTION_ENVOI_MAIL);
        }

        public static IntentBuilder toSendHelpMail(Context context) {
            return new IntentBuilder(context, ACTION_ENVOI_MAIL_AIDE);
        }

        public static IntentBuilder toUpdateGPS(Context context) {
            return new IntentBuilder(context, ACTION_MAJ_GPS);
        }

        public static IntentBuilder toVerifyAppUpdate(Context context) {
            return new IntentBuilder(context, ACTION_VERIFIER_MISE_A_JOUR_APP);
        }

        /**
         * The action always comes from a factory constant, so the switch on it sees only these
         * strings.
         */
        public Intent build() {
            Intent intent = new Intent(context, MyConnectivity.class);
            intent.setAction(this.action);

            switch (this.action) {
                case ACTION_VERIFIER_SYNCHRO:
                    intent.putExtra("Interactive", this.interactive);
                    break;
                case ACTION_ENVOI_MAIL:
                    intent.putExtra("Type", this.type);
                    intent.putExtra("Nom", this.nom);
                    intent.putExtra("Mail", this.mail);
                    intent.putExtra("Titre", this.titre);
                    break;
                case ACTION_MAJ_GPS:
                    intent.putExtra("Serveur", this.serveur);
                    intent.putExtra("Nom", this.nom);
                    intent.putExtra("Login", this.login);
                    intent.putExtra("Mdp", this.mdp);
                    intent.putExtra("Guid", this.guid);
                    intent.putExtra("IDMateriel", this.iDMateriel);
                    // Stored as Double objects; gerer reads them back with getDoubleExtra and a
                    // default of -1.
                    intent.putExtra("Latitude", this.latitude);
                    intent.putExtra("Longitude", this.longitude);
                    break;
                case ACTION_ENVOI_MAIL_AIDE:
                    intent.putExtra("Serveur", this.serveur);
                    intent.putExtra("Nom", this.nom);
                    intent.putExtra("Login", this.login);
                    intent.putExtra("Mdp", this.mdp);
                    intent.putExtra("Guid", this.guid);
                    intent.putExtra("IDMateriel", this.iDMateriel);
                    intent.putExtra("Type", this.type);
                    intent.putExtra("Latitude", this.latitude);
                    intent.putExtra("Longitude", this.longitude);
                    intent.putExtra("Mail", this.mail);
                    intent.putExtra("Corps", this.corps);
                    intent.putExtra("Objet", this.objet);
                    intent.putExtra("Heure", this.heure);
                    break;
            }
            return intent;
        }
    }

    /**
     * Returns null, so clients cannot bind to the service and use it only through started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the cancellation mail as a GET to sendEmail.php on the synchronization site. The
     * recipient, sequence title, current time as HH:mm (e.g. 14:05) and profile name go in the
     * query string, each URL-encoded as UTF-8. All three arguments must be non-null:
     * URLEncoder.encode throws NullPointerException, which nothing here catches. The response is
     * read fully and printed; network and protocol errors are printed and swallowed.
     */
    void EnvoyerMailAnnulation(String mail, String Titre, String Nom) {
        try {
            // Delegates to the default verifier, so host checking is the same as the platform
            // default.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            String heure = new SimpleDateFormat("HH:mm").format(new Date(Calendar.getInstance().getTimeInMillis())).toString();

            String url = "https://" + ((InterfaceContext) Singleton.context).getWebSiteSynchro() + "/sendEmail.php" + "?email=" + URLEncoder.encode(mail, "UTF-8") + "&TitreSequence=" + URLEncoder.encode(Titre, "UTF-8") + "&HeureSequence=" + URLEncoder.encode(heure, "UTF-8") + "&Profil=" + URLEncoder.encode(Nom, "UTF-8");

            URL obj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setHostnameVerifier(hostnameVerifier);
            con.setRequestMethod("GET");
            //add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; getInputStream then throws IOException for an
            // error status, which falls into the catch below.
            con.getResponseCode();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            //print result
            System.out.println(response.toString());

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same GET request as EnvoyerMailAnnulation, with Objet and Corps in place of the title and
     * time. Coordinates are added only when non-null and not -1, the default gerer uses for a
     * missing extra; e.g. Latitude 45.75 adds "&Latitude=45.75" while Longitude -1 adds nothing.
     */
    private void EnvoyerMail(String Nom, String Mail, String Objet, String Corps, Double Latitude, Double Longitude) {
        try {
            String url = "https://" + ((InterfaceContext) Singleton.context).getWebSiteSynchro() + "/sendEmail.php" + "?email=" + URLEncoder.encode(Mail, "UTF-8") + "&Objet=" + URLEncoder.encode(Objet, "UTF-8") + "&Corps=" + URLEncoder.encode(Corps, "UTF-8") + "&Profil=" + URLEncoder.encode(Nom, "UTF-8");
            if (Latitude != null && Latitude != -1)
                url += "&Latitude=" + URLEncoder.encode(Double.toString(Latitude), "UTF-8");
            if (Longitude != null && Longitude != -1)
                url += "&Longitude=" + URLEncoder.encode(Double.toString(Longitude), "UTF-8");

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            URL obj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setHostnameVerifier(hostnameVerifier);
            con.setRequestMethod("GET");
            //add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.getResponseCode();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            //print result
            System.out.println(response.toString());

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the position as a form to SetGps.php: login, psw and Guid are always sent, and
     * IDMateriel, Latitude and Longitude only when IDMateriel is non-null, with a null coordinate
     * becoming -1.0. Singleton.getPostDataString builds the body from the map, and redirects are
     * not followed. The response is printed, or "Erreur !" when the status is not 200; I/O and
     * protocol errors are printed and swallowed.
     */
    private void MettreAJourGPS(String Login, String Mdp, String Guid, String IDMateriel, Double Latitude, Double Longitude) {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        String url = "";
        try {
            postDataParams.put("login", Login);
            postDataParams.put("psw", Mdp);
            postDataParams.put("Guid", Guid);
            if (!(IDMateriel == null)) {
                postDataParams.put("IDMateriel", IDMateriel);
                if (Latitude == null)
                    Latitude = -1.0;

                if (Longitude == null)
                    Longitude = -1.0;
                postDataParams.put("Latitude", Double.toString(Latitude));
                postDataParams.put("Longitude", Double.toString(Longitude));
            }


            HostnameVerifier hostnameVerifier = (hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            url = "https://" + ((InterfaceContext) getApplicationContext()).getWebSiteSynchro() + "/SetGps.php";
            URL obj = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
            conn.setHostnameVerifier(hostnameVerifier);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            //add request header
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");


            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(Singleton.getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();

            String response = "Erreur !";
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                response = sb.toString();
            }

            System.out.println(response);

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
