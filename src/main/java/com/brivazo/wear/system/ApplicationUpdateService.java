/*
 * Checks a remote manifest for a newer watch APK, downloads it, verifies its SHA-1 and then
 * arranges the next check. onHandleIntent tests connectivity, then handleManifest fetches a JSON
 * manifest through getHttps and getResponseFromConnection and calls downloadApk when the manifest
 * qualifies. Each step reports its status as an UpdateProgressData sent in a local progress
 * broadcast. A verified file's path is saved in shared preferences and announced by a second local
 * broadcast. After a missing connection or a finished manifest attempt, including a failed one,
 * schedule sets an alarm for ApplicationUpdateReceiver so the cycle repeats.
 */
package com.brivazo.wear.system;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.application.taf.wear.ContextApplicationWear;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ApplicationUpdateService extends IntentService
{
    private static final String NAME = "ApplicationUpdateService";
    private static final String TAG = "AppUpdateService";

    /**
     * No-argument constructor Android uses to create the service; NAME becomes the name of the
     * IntentService worker thread.
     */
    public ApplicationUpdateService()
    {
        super(NAME);
    }

    public ApplicationUpdateService(String name)
    {
        super(name);
    }

    /**
     * Status snapshot sent to listeners under the "progressData" extra; it is Serializable so it
     * can travel inside an Intent.
     */
    public static class UpdateProgressData implements Serializable
    {
        private String message;
        private boolean error;
        private boolean progress;
        private boolean terminated;
        private boolean canProcessUpdate;
        private int progressPercent;

        /**
         * The parameter order (error, terminated, progress) differs from the field order, so
         * callers must pass the flags in this order.
         */
        public UpdateProgressData(String message, boolean error, boolean terminated, boolean progress, int progressPercent, boolean canProcessUpdate)
        {
            this.message = message;
            this.error = error;
            this.terminated = terminated;
            this.progress = progress;
            this.progressPercent = progressPercent;

            this.canProcessUpdate = canProcessUpdate;
        }

        public String getMessage()
        {
            return message;
        }

        public boolean isError()
        {
            return error;
        }

        /**
         * True on the last message of a check, whether it ended in success or failure.
         */
        public boolean isTerminated()
        {
            return terminated;
        }

        /**
         * True only on download progress messages, where progressPercent holds a meaningful value.
         */
        public boolean isProgress()
        {
            return progress;
        }

        public int getProgressPercent()
        {
            return progressPercent;
        }

        /**
         * True only on the message that follows a verified download, when the saved APK can be
         * installed.
         */
        public boolean isCanProcessUpdate()
        {
            return canProcessUpdate;
        }
    }

    /**
     * Action of the broadcast saying an APK is ready; PROGRESS_BROADCAST_RECEIVER carries every
     * UpdateProgressData message.
     */
    public static final String BROADCAST_RECEIVER = "com.brivazo.watch.applicationupdate";
    public static final String PROGRESS_BROADCAST_RECEIVER = "com.brivazo.watch.applicationupdateprogress";


    /**
     * When true, an incoming intent is dropped with no check, no status message and no
     * rescheduling.
     */
    private boolean running = false;

    /**
     * Runs on the IntentService worker thread, so the blocking network and file work below does
     * not touch the main thread.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        if(running)
        {
            return;
        }

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active; the null test makes that
        // case count as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (isConnected)
        {
            handleManifest();
        } else
        {
            // With no network, reports a terminal error and still reschedules, so the weekly cycle
            // is kept.
            SendUpdateProgressIntent("Aucune connexion", true, true, false);
            schedule();
        }
    }

    private void handleManifest()
    {
        try
        {
            SendUpdateProgressIntent("Connexion", false, false, false);
            // The manifest host comes from the application's configured synchronisation site; the
            // file path is fixed.
            HttpsURLConnection conn = getHttps(new URL("https://" + ContextApplicationWear.getInstance().getWebSiteSynchro() + "/watch_update.manifest"));

            JSONObject object = getResponseFromConnection(conn);

            if (object != null)
            {
                // Only versionCode and apkFileUrl are tested here; if apkSha1 is absent, getString
                // throws and the catch below reports the message.
                if(object.has("versionCode") && object.has("apkFileUrl"))
                {
                    int versionCode = object.getInt("versionCode");
                    String apkFileUrl = object.getString("apkFileUrl");
                    String apkSha1 = object.getString("apkSha1");

                    // An update is fetched only when the manifest versionCode is above 255;
                    // otherwise the app is reported as up to date.
                    if(versionCode > 255)
                    {
                        File apk = downloadApk(apkFileUrl, versionCode, apkSha1);

                        if(apk != null)
                        {
                            // commit writes synchronously, so the path is stored before listeners
                            // get the ready broadcast and read it.
                            getSharedPreferences("application", MODE_PRIVATE).edit().putString("apk", apk.toString()).commit();
                            LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent());
                            SendUpdateProgressIntent("Mettre à jour l'application", false, true, true);
                        }
                        else
                        {
                            // downloadApk has already broadcast its own error, so here the stale
                            // path is only cleared from preferences.
                            getSharedPreferences("application", MODE_PRIVATE).edit().remove("apk").commit();
                        }
                    }
                    else
                    {
                        SendUpdateProgressIntent("Application à jour", false, true, false);
                    }
                }
                else
                {
                    SendUpdateProgressIntent("Fichier manifest invalide", true, true, false);
                }
            }
            else
            {
                SendUpdateProgressIntent("Fichier manifest invalide", true, true, false);
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Exception " + ex.toString());
            SendUpdateProgressIntent(ex.getMessage(), true, true, false);
        }

        // Runs after success, after every reported failure and after exceptions, so a new alarm is
        // always set once the manifest is attempted.
        schedule();
    }

    private HttpsURLConnection getHttps(URL url) throws IOException
    {
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Redirects are not followed, so a 3xx reply reaches getResponseFromConnection and is
        // reported as an error with its code.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("charset", "utf-8");
        conn.setReadTimeout(15 * 1000);
        conn.setUseCaches(false);
        conn.connect();

        return conn;
    }

    private JSONObject getResponseFromConnection(HttpsURLConnection conn) throws Exception
    {

        // getResponseCode blocks until the status line arrives, within the 15-second read timeout
        // set in getHttps.
        int responseCode = conn.getResponseCode();

        if (responseCode == 200)
        {
            StringBuilder sb = new StringBuilder();

            try(InputStream inStream = conn.getInputStream())
            {
                try(InputStreamReader reader = new InputStreamReader(inStream, "UTF-8"))
                {
                    try(BufferedReader bufferedReader = new BufferedReader(reader))
                    {
                        String line = "";

                        // readLine drops line breaks, which does not matter for JSON because they
                        // are only whitespace between tokens.
                        while ((line = bufferedReader.readLine()) != null)
                        {
                            sb.append(line);
                        }

                        JSONObject responseObject = new JSONObject(sb.toString());
                        return responseObject;
                    }
                }
            }
            catch(Exception e)
            {
                // Any reading or parsing failure, including malformed JSON, is wrapped so the
                // caller sees a single message.
                throw new Exception("Exception while reading the response", e);
            }
        }
        else
        {
            throw new Exception(String.format("Cannot read response [responseCode=%d]", responseCode));
        }
    }

    /**
     * Returns the downloaded file only when its SHA-1 matches the manifest; on any failure it
     * broadcasts an error, removes a partial file and returns null.
     */
    private File downloadApk(String url, int versionCode, String sha1)
    {
        File destFile = null;

        try
        {
            SendUpdateProgressIntent("Connexion WS", false, false, false);
            URL uri = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection)uri.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.connect();

            int responseCode = conn.getResponseCode();

            if (responseCode != HttpsURLConnection.HTTP_OK)
            {
                SendUpdateProgressIntent("Erreur de connexion", true, true, false);
                return null;
            }

            SendUpdateProgressIntent("Téléchargement", false, false, false);
            File outPutDir = getFilesDir();
            // Named after the version, such as 300_update.apk for versionCode 300, inside the
            // app's private files directory.
            destFile = new File(outPutDir, String.format("%d_update.apk", versionCode));

            File parentFile = destFile.getParentFile();
            parentFile.mkdirs();

            // Any earlier file with the same name is removed so the new download starts from an
            // empty file.
            if (destFile.exists())
            {
                destFile.delete();
            }

            byte[] buffer = new byte[4 * 1024];
            int read = 0;

            try(FileOutputStream fos = new FileOutputStream(destFile);
                InputStream is = conn.getInputStream())
            {
                Integer fileLength = 0;

                // If the length header is absent or empty, fileLength stays 0 and every progress
                // message reports 0 percent.
                List<String> fileLengthStr = conn.getHeaderFields().get("content-Length");
                if(fileLengthStr != null && !fileLengthStr.isEmpty())
                {
                    String strLength = fileLengthStr.get(0);
                    if(strLength != null)
                    {
                        fileLength = Integer.parseInt(strLength);
                    }
                }

                Integer totalRead = 0;

                while ((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                    totalRead += read;

                    // Example: with a 200000-byte length and 50000 bytes read, progress is 50000 *
                    // 100 / 200000 = 25.
                    float progress = fileLength > 0 ? (totalRead * 100.0f) / (float)fileLength : 0;

                    SendUpdateProgressIntent("Téléchargement", false, false, true, (int)progress);
                }

                fos.flush();
                fos.close();
            }
            finally
            {
                conn.disconnect();
            }

            // The file is hashed after the connection closes, reading it back in the same 4 KB
            // buffer.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            SendUpdateProgressIntent("Vérification", false, false, false);
            try(FileInputStream fileInputStream = new FileInputStream(destFile))
            {
                while ((read = fileInputStream.read(buffer)) > 0) {
                    messageDigest.update(buffer, 0, read);
                }
            }

            byte[] bytesSHA1 = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < bytesSHA1.length; i++) {
                // Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and -1 gives
                // "ff", making 40 characters for SHA-1.
                stringBuffer.append(String.format("%02x",
                        bytesSHA1[i]));
            }

            // The comparison ignores case, so an upper-case hash in the manifest still matches.
            if(!(stringBuffer.toString().equalsIgnoreCase(sha1)))
            {
                SendUpdateProgressIntent("Echec vérification", true, true, false);
                destFile.delete();
                destFile = null;
            }
            else
            {
                SendUpdateProgressIntent("Vérification ok", false, false, false);
            }

            return destFile;
        }
        catch (Exception ex)
        {
            // Covers malformed URLs, I/O failures and a non-numeric length header; the partial
            // file is then deleted below.
            SendUpdateProgressIntent(ex.getMessage(), true, true, false);
        }

        if(destFile != null)
        {
            destFile.delete();
        }

        return null;
    }

    /**
     * Entry point for callers; if a check is already running, the IntentService queues the new
     * intent behind it.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, ApplicationUpdateService.class);
        context.startService(intent);
    }

    // Plans the next update check one week later
    private void schedule()
    {
        Calendar nextOccurrence = GregorianCalendar.getInstance();
        nextOccurrence.add(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
        long triggerTime = nextOccurrence.getTimeInMillis();

        Intent intent = new Intent(this, ApplicationUpdateReceiver.class);
        // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent, so each new
        // alarm replaces the previous one instead of adding another.
        PendingIntent pendingNotificationsIntent = PendingIntent.getBroadcast(this, 275, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // setAlarmClock (API 21+) and setExact (API 19+) keep the trigger exact; plain set is used
        // only below API 19, where it is already exact.
        if (android.os.Build.VERSION.SDK_INT >= 21)
        {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, pendingNotificationsIntent), pendingNotificationsIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingNotificationsIntent);
        } else
        {
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingNotificationsIntent);
        }
    }

    /**
     * Progress overload: always sends canProcessUpdate as false and carries the download
     * percentage.
     */
    private void SendUpdateProgressIntent(String message, boolean error, boolean terminated, boolean progress, int progressPercent)
    {
        Intent intent = new Intent(PROGRESS_BROADCAST_RECEIVER);
        intent.putExtra("progressData", new UpdateProgressData(message, error, terminated, progress, progressPercent, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Status overload: progress is false and the percentage is 0; canProcessUpdate is set only by
     * the ready message in handleManifest.
     */
    private void SendUpdateProgressIntent(String message, boolean error, boolean terminated, boolean canProcessUpdate)
    {
        Intent intent = new Intent(PROGRESS_BROADCAST_RECEIVER);
        intent.putExtra("progressData", new UpdateProgressData(message, error, terminated, false, 0, canProcessUpdate));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Carries no extras; receivers find the APK path only in the "apk" preference saved just
     * before it is sent.
     */
    private Intent updateIntent()
    {
        Intent intent = new Intent(BROADCAST_RECEIVER);
        return intent;
    }
}
