/*
 * Sends form-encoded HTTPS POST requests to the synchronization site named by getWebSiteSynchro on
 * the shared context and reports JSON replies through SimpleCallback. Each public call queues its
 * work on a single background thread, so requests run one at a time in submission order and
 * callbacks run on that thread, not the caller's. Every request goes through executeHttpPost,
 * which opens the connection and writes the pairs built by encodeParams. It parses the body as a
 * JSON object only when the status is 200. A reply counts as success only when its Code field is
 * 1.
 */
package com.brivazo.common.synchronization.web;

import android.net.Uri;

import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.InterfaceContext;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// Communication avec le serveur de synchronisation Web
public class WebProfilService {
    final Executor executor;
    {
        // One thread serves every request of this instance, so later calls queue behind earlier
        // ones.
        executor = Executors.newSingleThreadExecutor();
    }

    public void acquireAdminToken(final String login, final String password, final int profilId, final String deviceId, final SimpleCallback<Integer> callback) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Any failure, including a malformed URL, an IOException, or a missing Code or
                    // Version field, ends in the catch below and reaches the callback as a null
                    // value with the exception.
                    URL mUrl = new URL("https://" + ((InterfaceContext)Singleton.context).getWebSiteSynchro() + "/GetAdminMode.php");
                    JSONObject jsonresponse = executeHttpPost(mUrl, "login", login, "psw", password, "IDProfil", Integer.toString(profilId), "IDMateriel", deviceId);
                    if(jsonresponse != null) {
                        if (jsonresponse.getInt("Code") == 1) {
                            // On success the callback gets the Version number from the reply.
                            int version = jsonresponse.getInt("Version");
                            callback.onResponse(version, null);
                        } else {
                            callback.onResponse(null, new Exception("returned Code != -1"));
                        }
                    } else {
                        callback.onResponse(null, new Exception("Null Response"));
                    }
                } catch (Exception e) {
                    callback.onResponse(null, e);
                }
            }
        });
    }
    public void releaseAdminToken(final String login, final String password, final int profilId, final String deviceId, final SimpleCallback<Boolean> callback) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    URL mUrl = new URL("https://" + ((InterfaceContext)Singleton.context).getWebSiteSynchro() + "/GetUserMode.php");
                    JSONObject jsonresponse = executeHttpPost(mUrl, "login", login, "psw", password, "IDProfil", Integer.toString(profilId), "IDMateriel", deviceId);
                    if(jsonresponse != null) {
                        // The Boolean has three possible values: true for Code 1, false for
                        // another code, and null when there was no 200 reply or the request
                        // failed.
                        if (jsonresponse.getInt("Code") == 1) {
                            callback.onResponse(true, null);
                        } else {
                            callback.onResponse(false, new Exception("returned Code != -1"));
                        }
                    } else {
                        callback.onResponse(null, new Exception("Null Response"));
                    }
                } catch (Exception e) {
                    callback.onResponse(null, e);
                }
            }
        });
    }

    public void sendFile(final String login, final String login1, final int profilId, final String deviceId) throws Exception {
    }

    public void sendProfile(final String login, final String password, final int profilId, final JSONObject data, final SimpleCallback<Boolean> callback) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    URL mUrl =new URL("https://" + ((InterfaceContext)Singleton.context).getWebSiteSynchro() + "/SendData.php");
                    // The profile is sent as its JSON text under the json key, and Uri.encode
                    // escapes it for the form body.
                    JSONObject jsonresponse = executeHttpPost(mUrl, "login", login, "psw", password, "IDProfilSynchro", Integer.toString(profilId), "json", data.toString());
                    if(jsonresponse != null) {
                        if (jsonresponse.getInt("Code") == 1) {
                            callback.onResponse(true, null);
                        } else {
                            callback.onResponse(false, new Exception("returned Code != -1"));
                        }
                    } else {
                        callback.onResponse(null, new Exception("Null Response"));
                    }
                } catch (Exception e) {
                    callback.onResponse(null, e);
                }
            }
        });
    }

    /**
     * Receives either a value with a null exception, or an exception with a null or false value;
     * it is always called on the executor thread.
     */
    public interface SimpleCallback<T> {
        void onResponse(T value, Exception e);
    }

    // Helpers

    private JSONObject executeHttpPost(URL url, Object... params) throws IOException, JSONException {
        HttpsURLConnection connection = null;
        try {
            // Precondition: the URL must use https, since openConnection casts the connection to
            // HttpsURLConnection.
            connection = openConnection(url);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            String request = encodeParams(params);

            if (request != null) wr.writeBytes(request);

            wr.flush();
            wr.close();

            // Any status other than 200 returns null, which callers report as Null Response. This
            // includes a 3xx, because redirects are not followed.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                // Lines are joined without separators before parsing; a body that is not one JSON
                // object throws JSONException.
                return new JSONObject(response.toString());
            }
            return null;
        } finally {
            // disconnect runs on every path, including exceptions thrown while writing or parsing.
            if (connection != null) connection.disconnect();
        }
    }

    private HttpsURLConnection openConnection(URL url) throws IOException {
        HttpsURLConnection urlConnection = null;
        urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setUseCaches(false);
        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return urlConnection;
    }

    private String encodeParams(Object... params) {

        // With fewer than two arguments the body is empty; otherwise the arguments are read as
        // key, value pairs and must have even length.
        if (params == null || params.length <= 1) return "";
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (i > 0) {
                query.append('&');
            }
            // Each key and value is escaped with Uri.encode: login "a b" and psw "x&y" give
            // login=a%20b&psw=x%26y.
            query.append(Uri.encode(params[i].toString()));
            query.append('=');
            query.append(Uri.encode(params[i+1].toString()));
        }
        String queryStr = query.toString();
        return queryStr.trim().length() == 0 ? null : queryStr;
    }
}
