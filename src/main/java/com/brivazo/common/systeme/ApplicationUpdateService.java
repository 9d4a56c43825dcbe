/*
 * Checks a remote JSON manifest for a newer build of the app, downloads the APK, verifies its
 * SHA-1 and arms the next check. Each request runs on the IntentService worker thread.
 * onHandleIntent checks connectivity, handleManifest fetches the manifest through getHttps and
 * getResponseFromConnection, and downloadApk fetches and verifies the file. Every step is reported
 * as a local broadcast carrying an UpdateProgressData, and a verified file's path is kept in the
 * "application" preferences under "apk". After a connectivity failure or a manifest attempt,
 * schedule sets an alarm whose receiver calls start again, so checks repeat as a chain that copies
 * IDThread along.
 */
package com.brivazo.common.systeme;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivazo.common.InterfaceContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ApplicationUpdateService extends IntentService {


    /**
     * The system creates the service through this no-argument constructor, and NAME names the
     * worker thread.
     */
    public ApplicationUpdateService() {
        super(NAME);
    }

    public ApplicationUpdateService(String name) {
        super(name);
    }

    /**
     * Read at the start of onHandleIntent; while it is true, requests are dropped without
     * rescheduling.
     */
    private boolean running = false;


    /**
     * Action of the progress broadcasts, whose payload is the "progressData" extra.
     */
    public static final String PROGRESS_BROADCAST_RECEIVER = "com.brivazo.watch.applicationupdateprogress";
    public static final String BROADCAST_RECEIVER = "com.brivazo.watch.applicationupdate";
    private static final String TAG = "AppUpdateService";
    private static final String NAME = "ApplicationUpdateService";


    /**
     * Without an active or connecting network it reports a terminated error and reschedules;
     * otherwise handleManifest does its own rescheduling.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        if (running) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (isConnected) {
            handleManifest(intent);
        }
        else
        {
            SendUpdateProgressIntent("Aucune connexion",
                    true, true, false, intent);
            schedule(intent);
        }

    }

    /**
     * Reads the host from the application's InterfaceContext and downloads the APK only when the
     * manifest's versionCode is above the installed one: manifest 42 against installed 41
     * downloads, while 41 or lower reports "Application à jour". Any exception ends in one
     * terminated error carrying its message, including when the application context is not an
     * InterfaceContext.
     */
    private void handleManifest(Intent intent) {
        try {

            SendUpdateProgressIntent("Connexion",
                    false, false, false, intent);
            URL url = new URL("https://" + ((InterfaceContext) getApplicationContext())
                    .getWebSiteSynchro() + "/watch_update.manifest");
            HttpsURLConnection https = getHttps(url);

            JSONObject response = getResponseFromConnection(https);
            if (response != null) {
                // apkSha1 is not checked here, so when it is missing getString throws and the
                // catch below reports it.
                if (response.has("versionCode") && response.has("apkFileUrl")) {
                    int versionCode = response.getInt("versionCode");
                    String apkFileUrl = response.getString("apkFileUrl");
                    String apkSha1 = response.getString("apkSha1");

                    PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(
                            getApplicationContext().getPackageName(), 0);
                    int currentVersionCode = packageInfo.versionCode;
                    if (versionCode > currentVersionCode) {
                        File file = downloadApk(apkFileUrl, versionCode, apkSha1, intent);
                        if (file != null) {
                            // commit writes synchronously, so the path is stored before listeners
                            // hear that an update is ready.
                            getSharedPreferences("application", MODE_PRIVATE).edit()
                                    .putString("apk", file.toString()).commit();
                            LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent());
                            SendUpdateProgressIntent("Mettre à jour l'application",
                                    false, true, true, intent);
                        }
                        else {
                            // A failed download also clears any path saved by an earlier run.
                            getSharedPreferences("application", MODE_PRIVATE).edit()
                                    .remove("apk").commit();
                        }
                    }
                    else {
                        SendUpdateProgressIntent("Application à jour",
                                false, true, false, intent);
                    }
                }
                else {
                    SendUpdateProgressIntent("Fichier manifest invalide",
                            true, true, false, intent);
                }
            }
            else {
                SendUpdateProgressIntent("Fichier manifest invalide",
                        true, true, false, intent);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e.toString());
            SendUpdateProgressIntent(e.getMessage(),
                    true, true, false, intent);
        }

        // Reached after success and after every caught failure, so the next check is always armed
        // once a manifest was attempted.
        schedule(intent);
    }


    /**
     * Sets the platform's default hostname verifier explicitly, turns caching off and uses a
     * 15-second read timeout. Redirects are not followed, so a 3xx reply arrives as a non-200 code
     * and becomes an error.
     */
    private HttpsURLConnection getHttps(URL url) throws IOException {
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

        HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
        https.setHostnameVerifier(hv);

        https.setRequestProperty("User-Agent", "Mozilla/5.0");
        https.setInstanceFollowRedirects(false);
        https.setRequestMethod("GET");
        https.setRequestProperty("charset", "utf-8");
        https.setReadTimeout(15000);
        https.setUseCaches(false);
        https.connect();

        return https;
    }

    /**
     * Either returns the parsed body of a 200 reply or throws, so it never returns null. Lines are
     * joined without separators.
     */
    private JSONObject getResponseFromConnection(HttpsURLConnection https) throws Exception {
        int responseCode = https.getResponseCode();

        if(responseCode == 200) {
            final StringBuilder handle = new StringBuilder();

            try(InputStream in = https.getInputStream();
                InputStreamReader inr = new InputStreamReader(in,"UTF-8");
                BufferedReader reader = new BufferedReader(inr)) {

                String line;
                while ((line = reader.readLine()) != null) {
                    handle.append(line);
                }
                return new JSONObject(handle.toString());
            } catch(Exception e) {
                throw new Exception( "Exception while reading the response", e );
            }
        } else {
            // The message, e.g. "Cannot read response [responseCode=404]", is what handleManifest
            // reports.
            throw new Exception( String.format("Cannot read response [responseCode=%d]",
                    responseCode) );
        }
    }

    /**
     * Returns the file only when its SHA-1 matches expectedSha1. On a failure it reports a
     * terminated error, deletes any partial file and returns null. It uses 20-second connect and
     * 10-second read timeouts.
     */
    private File downloadApk(String apkFileUrl, int versionCode,
                             String expectedSha1,  Intent intent) {
        File file = null;
        try {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

            SendUpdateProgressIntent("Connexion WS",
                    false, false, false, intent);

            URL apkUrl = new URL(apkFileUrl);
            HttpsURLConnection connection = (HttpsURLConnection) apkUrl.openConnection();
            connection.setHostnameVerifier(hv);

            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(10000);
            connection.connect();

            // download the file
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                SendUpdateProgressIntent("Erreur de connexion",
                        true, true, false, intent);
            }
            else {
                SendUpdateProgressIntent("Téléchargement",
                        false, false, false, intent);


                File downloadDir = getFilesDir();

                // Named after the manifest version in internal storage, e.g. 42 gives
                // 42_update.apk. A leftover file with that name is deleted first.
                file = new File(downloadDir,
                        String.format("%d_update.apk", versionCode));
                file.getParentFile().mkdirs();
                if (file.exists()) {
                    file.delete();
                }

                byte[] buffer = new byte[4096];
                int len;
                try (FileOutputStream fos = new FileOutputStream(file);
                     InputStream is = connection.getInputStream()) {

                // A missing length header leaves contentLengthInt at 0, so every update reports 0
                // percent. A non-numeric header throws, and the outer catch deletes the partial
                // file.
                List<String> mapListContent = connection.getHeaderFields().get("content-Length");
                String contentLength =  (mapListContent != null && !mapListContent.isEmpty()) ?
                        mapListContent.get(0) : null;
                int contentLengthInt = (contentLength != null) ? Integer.parseInt(contentLength) : 0;

                int iTotalRead = 0;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);

                    iTotalRead += len;

                    // Computed in float, so iTotalRead * 100 cannot overflow int: 1,024,000 of
                    // 2,048,000 bytes gives 50.
                    int percentProgress = contentLengthInt > 0 ? (int)((iTotalRead * 100.0f) / contentLengthInt) : 0;

                    // Sent once per chunk of up to 4096 bytes.
                    SendUpdateProgressIntent("Téléchargement",
                            false, false, true, percentProgress);
                }
                fos.flush();
                }

                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                SendUpdateProgressIntent("Vérification",
                        false, false,  false, intent);

                try (InputStream fis = new FileInputStream(file)) {
                    while ((len = fis.read(buffer)) > 0) {
                        digest.update(buffer, 0, len);
                    }

                    byte[] byteData = digest.digest();

                    //convert the byte to hex format method 1
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < byteData.length; i++) {
                        // Adding 0x100 gives a three-digit hex string whose first digit is
                        // dropped, which keeps leading zeros: 0x0a becomes "10a" and then "0a".
                        // SHA-1's 20 bytes give 40 digits.
                        sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
                    }

                    // Case is ignored. On a mismatch the file is deleted and nulled here, so the
                    // cleanup below skips it.
                    if (!sb.toString().equalsIgnoreCase(expectedSha1)) {

                        SendUpdateProgressIntent("Echec vérification",
                                true, true,  false, intent);
                        file.delete();
                        file = null;
                    }
                    else {
                        SendUpdateProgressIntent("Vérification ok",
                                false, false,  false, intent);
                        return file;
                    }

                } catch (Exception ex) {
                    SendUpdateProgressIntent(ex.getMessage(),
                            true, true,  false, intent);
                }
            }
        } catch (Exception ex) {
            // An invalid URL or a failed read or write lands here, and the file, if it was
            // created, is deleted next.
            SendUpdateProgressIntent(ex.getMessage(),
                    true, true,  false, intent);
        }
        // a file still present here failed to download or to verify
        if (file != null) {
            file.delete();
        }
        return null;
    }

    /**
     * Called by ApplicationUpdateReceiver when an alarm fires.
     */
    public static void start(Context context, Long idThread) {

        Intent intent = new Intent(context, ApplicationUpdateService.class);
        intent.putExtra("IDThread", idThread);
        context.startService(intent);
    }

    /**
     * Arms a broadcast to ApplicationUpdateReceiver one DAY_OF_WEEK_IN_MONTH unit after now,
     * copying IDThread from the current request.
     */
    private void schedule(Intent realInent) {
        Calendar c = GregorianCalendar.getInstance();
        c.add(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
        long nextAlarm = c.getTimeInMillis();
        Intent mIntent = new Intent(this, ApplicationUpdateReceiver.class);
        mIntent.putExtra("IDThread", realInent.getLongExtra("IDThread", -1));
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent with
        // refreshed extras, so each new alarm replaces the previous one instead of adding another.
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(this, 275, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // API 21 and later uses setAlarmClock, with the same PendingIntent as the show intent. API
        // 19 and later uses an exact RTC_WAKEUP alarm, and older releases use set(), which is
        // exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(nextAlarm, mAlarmSender);
            alm.setAlarmClock(ac, mAlarmSender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alm.setExact(AlarmManager.RTC_WAKEUP, nextAlarm, mAlarmSender);
        } else {
            alm.set(AlarmManager.RTC_WAKEUP, nextAlarm, mAlarmSender);
        }
    }

    /**
     * A step message tagged with the request's IDThread. isProgress is false and the percentage is
     * 0.
     */
    private void SendUpdateProgressIntent(String message, boolean isError, boolean isTerminated,
                                         boolean canProcessUpdate, Intent realInent) {
        UpdateProgressData progressData = new UpdateProgressData(message, isError,
                isTerminated, false,
                0, canProcessUpdate);

        Intent intent = new Intent(PROGRESS_BROADCAST_RECEIVER);
        intent.putExtra("progressData", progressData);
        intent.putExtra("IDThread", realInent.getLongExtra("IDThread", -1));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A percentage message from the download loop. It carries no IDThread extra, and
     * canProcessUpdate is false.
     */
    private void SendUpdateProgressIntent(String message, boolean isError, boolean isTerminated,
                                          boolean isProgress, int progressPercent) {
        UpdateProgressData progressData = new UpdateProgressData(message, isError,
                isTerminated, isProgress,
                progressPercent, false);

        Intent intent = new Intent(PROGRESS_BROADCAST_RECEIVER);
        intent.putExtra("progressData", progressData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent updateIntent() {
        Intent intent = new Intent(BROADCAST_RECEIVER);
        return intent;
    }

    /**
     * Serializable so that it can travel as an Intent extra. isTerminated marks a message that
     * ends a run, and canProcessUpdate is true only on the message that announces a ready update.
     */
    public static class UpdateProgressData implements Serializable {
        private String message;
        private boolean isError = false;
        private boolean isTerminated = false;
        private boolean isProgress = false;
        private int progressPercent = 0;
        private boolean canProcessUpdate = false;


        public UpdateProgressData(String message, boolean isError, boolean isTerminated,
                                  boolean isProgress, int progressPercent, boolean canProcessUpdate) {
            this.message=message;
            this.isError=isError;
            this.isTerminated=isTerminated;
            this.isProgress=isProgress;
            this.progressPercent=progressPercent;
            this.canProcessUpdate=canProcessUpdate;
        }


        public String getMessage() {
            return message;
        }

        public boolean isError() {
            return isError;
        }

        public boolean isTerminated() {
            return isTerminated;
        }

        public boolean isProgress() {
            return isProgress;
        }

        public int getProgressPercent() {
            return progressPercent;
        }

        public boolean isCanProcessUpdate() {
            return canProcessUpdate;
        }

    }
}
