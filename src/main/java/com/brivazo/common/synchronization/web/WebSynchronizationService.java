/*
 * Runs server synchronisation on the IntentService worker thread. onStartCommand drops a cancel
 * action and stops the service, and other intents reach onHandleIntent, which holds a wake lock
 * around Synchroniser. Synchroniser reads the current profile and its alert history from SQLite
 * and posts them, with the device id and position, to GetIDSynchro.php through versionRepository
 * and executeHttpPost. It then either compares versions (CHECK) or pulls and applies changes
 * (SYNCHRONIZE). Results go out as local broadcasts with action
 * "com.brivazo.synchronization.updatestatus", a numeric status and the caller's IDThread.
 * IntentBuilder makes the intents; its device id, position and thread id are static, so they are
 * shared by every builder and must be set before build.
 */
package com.brivazo.common.synchronization.web;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.application.taf.wear.commun.Metier.Historique;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.bdd.BddSqlite;
import com.brivazo.common.InterfaceContext;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service de synchronisation web
 */

public class WebSynchronizationService extends IntentService
{
    // region Variable
    private final Logger LOGGER = LoggerFactory.getLogger(WebSynchronizationService.class);

    /**
     * Tag given to newWakeLock in onHandleIntent.
     */
    private static final String TAG_WAKELOCK = "WebSynchronizationService_WL";
    // endregion

    // region Creation
    public WebSynchronizationService()
    {
        // IntentService uses this string to name the worker thread that runs onHandleIntent.
        super("WebSynchronizationService");
    }

    /**
     * Lets the caller choose the worker thread name instead of the default.
     */
    public WebSynchronizationService(String appliName)
    {
        super(appliName);
    }
    // endregion

    // region Synchronisation
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LOGGER.trace("onStartCommand - Début ");
        // A null intent skips the cancel test and goes straight to super.
        if(intent != null)
        {
            // The comparison ignores case, so an action "cancel" also stops the service;
            // stopSelf() without a start id ends the service, and START_NOT_STICKY keeps the
            // system from redelivering this cancel.
            if(IntentBuilder.CMD_CANCEL.equalsIgnoreCase(intent.getAction()))
            {
                LOGGER.trace("onStartCommand - demande d'annulation ");
                this.stopSelf();
                return START_NOT_STICKY;
            }
        }
        LOGGER.trace("onStartCommand - Fin ");
        // super is called for every intent other than a cancel, so those are queued and handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onHandleIntent(Intent intent)
    {
        LOGGER.trace("onHandleIntent - début ");
        PowerManager mgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP with SCREEN_BRIGHT_WAKE_LOCK turns the screen on at full
        // brightness while held, so the device stays awake through the network request and
        // database update.
        PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK , TAG_WAKELOCK);
        // acquire() has no timeout, so the lock is held until release runs after Synchroniser
        // returns.
        wakeLock.acquire();

        Synchroniser(intent);

        wakeLock.release();
        LOGGER.trace("onHandleIntent - fin ");
    }

    /**
     * bError starts true and is cleared only when CHECK finds a newer server version or
     * SYNCHRONIZE applies changes, so every other path of a known profile ends with status 2 after
     * any earlier status. Example: CHECK with server version 10 and profile version 10 broadcasts
     * 1976, then 2.
     */
    private void Synchroniser(Intent intent) {
        Context context = this.getApplicationContext();
        BddSqlite bdd = new BddSqlite(context);
        // Filled by versionRepository before the switch; both cases read its version.
        retourVersionRepository Repository = null;
        boolean bError = true;
        try {
            Profil profil = bdd.getTableUtilisateur().getCurrentProfile();
            // With no current profile no request is made and no status is broadcast; only the
            // database is closed.
            if (profil != null) {
                ArrayList<Historique> Historiques = new ArrayList<Historique>();
                // Without a non-blank Guid the history stays an empty list, and that empty list is
                // what gets serialised and sent.
                if(profil.Guid() != null && profil.Guid().trim().length() >0)
                {
                    Historiques = bdd.getTableHistoAlerte().getHistorique(profil.Guid());
                }

                Log.d("WebSynchro", "démarrage ");
                LOGGER.trace("démarrage Synchro");
                // Latitude and longitude fall back to -1.0 when the extras are absent;
                // ParametresConnexion keeps them only when IDMateriel is non-blank.
                ParametresConnexion parametres = new ParametresConnexion(
                        profil.getLogin(),
                        profil.getMdp(),
                        profil.Guid(),
                        intent.getStringExtra("IDMateriel"),
                        intent.getDoubleExtra("Latitude", -1.0),
                        intent.getDoubleExtra("Longitude", -1.0),
                        (Historique.toJson(Historiques)).toString());
                try {
                    Log.d("WebSynchro", "get version");
                    LOGGER.trace("démarrage get version");
                    // The version request runs for every action, including one that matches no
                    // case; its exceptions fall to the catch below, which sends -1 and then 2.
                    Repository = versionRepository(parametres, intent);
                    if (null != intent.getAction()) {

                        switch (intent.getAction()) {
                            case IntentBuilder.CMD_CHECK:
                                LOGGER.trace("version Repository " + Integer.toString(Repository.version));
                                LOGGER.trace("version Profil     " + Integer.toString(profil.getVersion()));
                                LOGGER.trace("Refresh GPS        " + Integer.toString(Repository.etatDemandeGPS));
                                Log.d("WebSynchro", "version Repository " + Integer.toString(Repository.version));
                                Log.d("WebSynchro", "version Profil     " + Integer.toString(profil.getVersion()));
                                Log.d("WebSynchro", "Refresh GPS        " + Integer.toString(Repository.etatDemandeGPS));
                                // RefreshGPS equal to 1 sends its own status 2006 before the
                                // version comparison, so one check can broadcast 2006 and then 1,
                                // 1976 or 1977.
                                if(Repository.etatDemandeGPS == 1)
                                {
                                    Log.d("WebSynchro", "Mise à jour GPS demandée");
                                    LOGGER.trace("Mise à jour GPS demandée");
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction("com.brivazo.synchronization.updatestatus");
                                    sendIntent.putExtra("status", 2006);
                                    sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

                                    LocalBroadcastManager localBroadcastManager  = LocalBroadcastManager.getInstance(this);
                                    localBroadcastManager.sendBroadcast(sendIntent);
                                }
                                // Example: server version 12 and profile version 10 broadcast
                                // status 1 with versionRepository 12, and no status 2 follows. A
                                // -1 from versionRepository falls to the else branch unless the
                                // profile version is below -1.
                                if (Repository.version > profil.getVersion()) {
                                    Log.d("WebSynchro", "Mise à jour demandée");
                                    LOGGER.trace("Mise à jour demandée");

                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction("com.brivazo.synchronization.updatestatus");
                                    sendIntent.putExtra("status", 1);
                                    sendIntent.putExtra("versionRepository", Repository.version);
                                    sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

                                    LocalBroadcastManager localBroadcastManager  = LocalBroadcastManager.getInstance(this);
                                    localBroadcastManager.sendBroadcast(sendIntent);

                                    bError = false;
                                }
                                else
                                {
                                    // versionRepository returns -1 when the server reports
                                    // SynchroEnCours non-zero; that gives status 1977, otherwise
                                    // 1976, and bError stays true in both.
                                    if ( Repository.version == -1 )
                                    {
                                        Log.d("WebSynchro", "Synchro bloquée par le jeton");
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction("com.brivazo.synchronization.updatestatus");
                                        sendIntent.putExtra("status", 1977);
                                        sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

                                        LocalBroadcastManager localBroadcastManager  = LocalBroadcastManager.getInstance(this);
                                        localBroadcastManager.sendBroadcast(sendIntent);
                                        LOGGER.trace("pas de mise à jour à faire");
                                    }
                                    else
                                    {
                                        Log.d("WebSynchro", "pas de mise à jour à faire");
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction("com.brivazo.synchronization.updatestatus");
                                        sendIntent.putExtra("status", 1976);
                                        sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

                                        LocalBroadcastManager localBroadcastManager  = LocalBroadcastManager.getInstance(this);
                                        localBroadcastManager.sendBroadcast(sendIntent);
                                        LOGGER.trace("pas de mise à jour à faire");
                                    }
                                }
                                break;
                            case IntentBuilder.CMD_SYNCHRONIZE:
                                try {
                                    Log.d("WebSynchro", "Démarrage de la mise à jour");
                                    LOGGER.trace("Démarrage de la mise à jour");
                                    JSONObject jsonObject = SynchronizeProcess.ObtenirModifications(profil);
                                    // A null result sends nothing here and leaves bError true, so
                                    // only status 2 reaches listeners.
                                    if (null != jsonObject) {
                                        LOGGER.trace("Démarrage MAJ BD");
                                        // Status 0 with the repository version is broadcast only
                                        // after MettreAJourProfilParSynchro returns without
                                        // throwing.
                                        SynchronizeProcess.MettreAJourProfilParSynchro(bdd, null, profil, jsonObject);
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction("com.brivazo.synchronization.updatestatus");
                                        sendIntent.putExtra("status", 0);
                                        sendIntent.putExtra("versionRepository", Repository.version);
                                        sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

                                        LocalBroadcastManager localBroadcastManager  = LocalBroadcastManager.getInstance(this);
                                        localBroadcastManager.sendBroadcast(sendIntent);
                                        bError = false;
                                    } else {
                                        Log.d("WebSynchro", "CMD_SYNCHRONIZE reponse null !!!!");
                                    }
                                } catch (Exception e) {
                                    // Errors of this case are handled here and do not reach the
                                    // surrounding catch; they send -1, and because bError is still
                                    // true, status 2 follows.
                                    LOGGER.trace("Erreur pendant la mise à jour");
                                    LOGGER.trace(e.toString());
                                    Log.d("WebSynchro", "Erreur de la mise à jour à");
                                    e.printStackTrace();
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction("com.brivazo.synchronization.updatestatus");
                                    sendIntent.putExtra("status", -1);
                                    sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

                                    LocalBroadcastManager localBroadcastManager  = LocalBroadcastManager.getInstance(this);
                                    localBroadcastManager.sendBroadcast(sendIntent);
                                }
                                break;
                        }
                    }
                }
                catch (Exception e)
                {
                    LOGGER.trace("Erreur 1");
                    LOGGER.trace(e.getMessage());
                    Log.e("WebSYnchro", "1");
                    e.printStackTrace();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.brivazo.synchronization.updatestatus");
                    sendIntent.putExtra("status", -1);
                    sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

                    LocalBroadcastManager localBroadcastManager  = LocalBroadcastManager.getInstance(this);
                    localBroadcastManager.sendBroadcast(sendIntent);
                    // Keeps the status 2 broadcast below after this -1.
                    bError = true;
                }
                // Also reached when the action matches neither case or is null.
                if(bError == true)
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.brivazo.synchronization.updatestatus");
                    sendIntent.putExtra("status", 2);
                    sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

                    LocalBroadcastManager localBroadcastManager  = LocalBroadcastManager.getInstance(this);
                    localBroadcastManager.sendBroadcast(sendIntent);
                }
            }
        }
        catch (Exception e1)
        {
            // Only failures outside the inner try land here, such as reading the profile or
            // history or building the parameters; they send -1 without a following status 2.
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.brivazo.synchronization.updatestatus");
            sendIntent.putExtra("status", -1);
            sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

            LocalBroadcastManager localBroadcastManager  = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.sendBroadcast(sendIntent);
            LOGGER.trace("Erreur 3");
            LOGGER.trace(e1.toString());
            Log.e("WebSYnchro","3");
            e1.printStackTrace();
        }
        // Runs after either catch completes, so the database opened at the start is closed on
        // those paths too.
        bdd.close();
    }

    /**
     * Sends the parameters as a form-encoded POST and returns the parsed body on HTTP 200, or null
     * for any other status code. Example body with no device id:
     * "login=...&psw=...&Guid=...&IDMateriel=&Latitude=-1&Longitude=-1&Historiques=...".
     */
    private JSONObject executeHttpPost(URL url, ParametresConnexion parametres) throws IOException, JSONException {
        // Obtention de la connexion:
        HttpsURLConnection connection = this.ouvrirConnexion(url);

        { // Envoi des paramètres:
            // getOutputStream opens the connection configured by ouvrirConnexion and starts the
            // request.
            DataOutputStream writer = new DataOutputStream( connection.getOutputStream() );
            String latitude;
            String longitude;
            // Null means ParametresConnexion dropped the position, which becomes "-1"; a kept
            // default of -1.0 is sent as "-1.0".
            if (null == parametres.Latitude) {
                latitude = "-1";
            }else
            {
                latitude = Double.toString(parametres.Latitude);
            }
            if (null == parametres.Longitude) {
                longitude = "-1";
            }else
            {
                longitude = Double.toString(parametres.Longitude);
            }
            // Uri.encode percent-encodes '&' and '=' so a password or history JSON containing them
            // cannot split the fields; writeBytes keeps only the low byte of each char, which
            // loses nothing here because the encoded text is ASCII.
            writer.writeBytes( String.format("login=%s&psw=%s&Guid=%s&IDMateriel=%s&Latitude=%s&Longitude=%s&Historiques=%s",
                    Uri.encode(parametres.identifiant),
                    Uri.encode(parametres.motDePasse),
                    Uri.encode(parametres.guid),
                    Uri.encode(parametres.IDMateriel == null ? "" : parametres.IDMateriel),
                    Uri.encode(latitude),
                    Uri.encode(longitude),
                    Uri.encode(parametres.JSONHisto)));
            writer.flush();
            writer.close();
        }

        JSONObject json = null;
        // Redirects are not followed, so a 3xx reply is not HTTP_OK and also yields null.
        if( connection.getResponseCode() == HttpsURLConnection.HTTP_OK ) { // Réponse successful:
            StringBuilder requestResult = new StringBuilder();
            BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
            String line;
            // readLine drops line breaks, so the lines are joined without separators; new
            // JSONObject throws JSONException if the joined text is not a JSON object.
            while( (line = reader.readLine()) != null ) {
                requestResult.append(line);
            }
            reader.close();

            String content = requestResult.toString();
            json = new JSONObject(content);
        }

        // Runs only when the earlier steps did not throw.
        connection.disconnect();
        return json;
    }

    private HttpsURLConnection ouvrirConnexion(URL url) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        // Le serveur doit présenter un certificat SSL valide pour son nom d'hôte
        // A stalled server ends the attempt in error instead of holding the thread and its wake lock.
        conn.setConnectTimeout(20 * 1000);
        // Connect and read limits are 20 s and 15 s; expiry surfaces as an IOException thrown to
        // versionRepository's caller.
        conn.setReadTimeout(15 * 1000);
        // Output must be enabled before getOutputStream, or the POST body cannot be written.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        return conn;
    }

    /**
     * Values posted to the server; login, password and guid are final, while device id, position
     * and history can change after construction.
     */
    private class ParametresConnexion {
        public final String identifiant;
        public final String motDePasse;
        public final String guid;
        public String IDMateriel;
        public Double Longitude;
        public Double Latitude;
        public String JSONHisto;

        public ParametresConnexion(String identifiant, String motDePasse, String guid, String IDMateriel, Double Latitude, Double Longitude, String jsonHisto) {
            this.identifiant = identifiant;
            this.motDePasse = motDePasse;
            this.guid = guid;
            // Position is kept only with a non-blank device id; otherwise IDMateriel, Latitude and
            // Longitude stay null, and executeHttpPost sends "" and "-1".
            if ( (IDMateriel != null) && (IDMateriel.trim().length() > 0) )
            {
                this.IDMateriel = IDMateriel;
                this.Longitude = Longitude;
                this.Latitude = Latitude;
            }
            this.JSONHisto = jsonHisto;
        }
    }

    /**
     * Result of versionRepository: version holds the server Version, or -1 while the server
     * reports a sync in progress, and etatDemandeGPS holds RefreshGPS.
     */
    private class retourVersionRepository {
        int version;
        int etatDemandeGPS;

        public retourVersionRepository(int version, int etatDemandeGPS) {
            this.version = version;
            this.etatDemandeGPS = etatDemandeGPS;
        }
    }

    /**
     * Posts the parameters, then uses the reply to clear the local alert history and store the GPS
     * and planning update intervals. It returns the version pair. A failure while storing sends
     * status -1 but does not stop the method.
     */
    private retourVersionRepository versionRepository(ParametresConnexion parametres, Intent intent) throws Exception {
        Log.d("WebSynchro", ((InterfaceContext) Singleton.context).getWebSiteSynchro());
        JSONObject jsonIDSynchro = executeHttpPost(new URL("https://" + ((InterfaceContext) Singleton.context).getWebSiteSynchro() + "/GetIDSynchro.php"), parametres);
        try {
            // The history was just posted in the request body, so a reply carrying Version clears
            // the local copy through the application context's database.
            if (jsonIDSynchro != null && jsonIDSynchro.has("Version")) {
                ((InterfaceContext) this.getApplicationContext()).getBdd().getTableHistoAlerte().EffacerTout();
            }
            Log.d("WebSynch", "versionRepository: " + this.getApplicationContext().toString());
            // The server values are multiplied by 1000 before storing, e.g. 300 becomes 300000.
            this.getApplicationContext().getSharedPreferences("Picto", Context.MODE_PRIVATE).edit().putLong("TpsMajGps", jsonIDSynchro.getLong("TpsMajGps") * 1000).commit();
            // Same conversion for the planning interval; commit() writes synchronously, which is
            // acceptable on the worker thread.
            this.getApplicationContext().getSharedPreferences("Picto", Context.MODE_PRIVATE).edit().putLong("TpsMajPlanning", jsonIDSynchro.getLong("TpsMajPlanning") * 1000).commit();
        } catch (Exception e) {
            e.printStackTrace();
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.brivazo.synchronization.updatestatus");
            sendIntent.putExtra("status", -1);
            sendIntent.putExtra("IDThread", intent.getLongExtra("IDThread", -1l));

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.sendBroadcast(sendIntent);
        }
        // Example: {"Version":7,"SynchroEnCours":1,"RefreshGPS":0} returns (-1, 0), while
        // SynchroEnCours 0 returns (7, 0).
        if ((jsonIDSynchro == null) || ( jsonIDSynchro.getInt("SynchroEnCours") == 0 )) {
            return new retourVersionRepository( jsonIDSynchro.getInt("Version"), jsonIDSynchro.getInt("RefreshGPS"));
        } else {
            Log.d("webSynchro", "Attention synchro en cours");
            return new retourVersionRepository( -1, jsonIDSynchro.getInt("RefreshGPS"));
        }
    }

    // endregion

    // region Commande
    public static class IntentBuilder {
        // region Variable
        protected static final String CMD_CHECK = "CHECK";
        /**
         * These are compile-time constants so Synchroniser can use them as switch case labels.
         */
        protected static final String CMD_SYNCHRONIZE = "SYNCHRONIZE";
        protected static final String CMD_CANCEL = "CANCEL";

        /**
         * Static values shared by every builder for the life of the process; build copies their
         * current values into each intent.
         */
        private static String IDMateriel;
        private static Double Longitude;
        private static Double Latitude;

        private Context context;
        private String action;


        /**
         * Static although setIDThread is an instance method, so a thread id set on one builder
         * carries into later builds. Example: toCheck(c).setIDThread(5L).build() and then
         * toSynchronize(c).build() both carry 5.
         */
        static Long idThread = -1l;
        // endregion


        // region Creation
        // constructeur
        private IntentBuilder(
                Context context,
                String action) {
            // Private constructor; builders come only from toCheck, toSynchronize and toCancel.
            this.context = context;
            this.action = action;
        }

        public static IntentBuilder toCheck(Context context) {
            IntentBuilder builder = new IntentBuilder(context, CMD_CHECK);
            return builder;
        }

        public static IntentBuilder toSynchronize(Context context) {
            IntentBuilder builder = new IntentBuilder(context, CMD_SYNCHRONIZE);
            return builder;
        }

        public static IntentBuilder toCancel(Context context) {
            // The cancel intent is intercepted in onStartCommand and does not reach
            // onHandleIntent.
            IntentBuilder builder = new IntentBuilder(context, CMD_CANCEL);
            return builder;
        }


        // Sauvegarde des informations en locale
        public static void setLatitude(Double val)
        {
            // Takes effect only for intents built afterwards.
            Latitude = val;
        }

        public static void setLongitude(Double val)
        {
            Longitude = val;
        }

        public static void setIDMateriel(String val)
        {
            IDMateriel = val;
        }

        public IntentBuilder setIDThread(Long valeur)
        {
            // Returns the builder so the call can be chained before build().
            idThread = valeur;
            return this;
        }

        public Intent build() {
            // The explicit component targets this service, so startService on the result queues it
            // here.
            Intent intent = new Intent(context, WebSynchronizationService.class);
            intent.setAction(action);
            // Values are stored as boxed objects, and unset ones are stored as null; Synchroniser
            // then reads its own defaults (-1.0 for position, -1 for IDThread).
            intent.putExtra("IDMateriel", IDMateriel);
            intent.putExtra("Latitude", Latitude);
            intent.putExtra("Longitude", Longitude);
            intent.putExtra("IDThread", idThread );

            return intent;
        }

        // endregion
    }
    // endregion
}
