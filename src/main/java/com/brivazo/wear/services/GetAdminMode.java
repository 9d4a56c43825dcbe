/*
 * Posts a login, password, profile id and device id to GetAdminMode.php on the sync site over
 * HTTPS, off the main thread, and hands the JSON reply to a listener. doInBackground goes through
 * the shared Poster, which form-encodes the pairs and parses a 200 reply into a JSONObject. On
 * failure Poster instead returns an object carrying a negative Code and a Description.
 * onPostExecute passes that object to delegate on the main thread, so delegate must be set before
 * execute.
 */
package com.brivazo.wear.services;

import android.os.AsyncTask;
import android.util.Log;

import com.brivazo.wear.MobileApplicationContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAdminMode extends AsyncTask<JSONObject, JSONObject, JSONObject> {

    private String login = "";
    private String mdp =  "";
    private Integer IDProfil =  0;
    private String IDMateriel = "";

    /**
     * A null argument does not fail here; Poster turns it into a Code -50 result.
     */
    public GetAdminMode(String mail, String password, Integer idp, String macAddress) {

        this.login = mail;
        this.mdp = password;
        this.IDProfil = idp;
        this.IDMateriel = macAddress;
    }

    //This is the reference to the associated listener
    public IApiAccessResponse delegate=null;

    /**
     * Receives the object from Poster, which is never null.
     */
    public  interface IApiAccessResponse {
        void postResult(JSONObject resultat);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... strings)
    {
        return Poster("GetAdminMode.php", "login", this.login, "psw", this.mdp, "IDProfil", this.IDProfil, "IDMateriel", this.IDMateriel);
    }

    /**
     * POSTs the parameters (key, value, key, value...) to the page on the sync site. The other
     * request tasks of this package send theirs through it too.
     */
    static JSONObject Poster(String page, Object... parametres)
    {
        JSONObject json = new JSONObject();
        int code;
        String message;

        try {
            Map<String, String> urlParameters = new HashMap<>();
            // Parameters alternate key and value, and a repeated key keeps its last value. An odd
            // count or a null entry throws and ends in Code -50. For example, ("login", "a",
            // "IDProfil", 5) gives login=a and IDProfil=5.
            for (int i = 0; i < parametres.length; i += 2)
                urlParameters.put(parametres[i].toString(), parametres[i + 1].toString());

            String stringUrl = "https://" + MobileApplicationContext.getInstance().getWebSiteSynchro() + "/" + page;

            URL url = new URL(stringUrl);
            StringBuilder jsonSb = new StringBuilder();

            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setDoOutput( true );
            con.setDoInput( true );
            // With redirects off, a 3xx reply is not followed and comes back as a non-200 code.
            con.setInstanceFollowRedirects( false );
            con.setRequestMethod( "POST" );
            con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty( "charset", "utf-8");
            con.setUseCaches( false );
            con.setRequestProperty("User-Agent", "Mozilla/5.0");

            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // The body is written and closed before getResponseCode, which sends the request and
            // waits for the reply.
            writer.write(getPostDataString(urlParameters));

            writer.flush();
            writer.close();
            os.close();

            int responseCode = con.getResponseCode();

            // Only a 200 reply is parsed. Its JSON is returned without a Code, and a body that is
            // not a JSON object throws JSONException, giving Code -40.
            if (responseCode == HttpsURLConnection.HTTP_OK)
            { //code 200
                // Try to create a BufferedReader object and get the input.
                BufferedReader reader;
                reader = new BufferedReader(new InputStreamReader(
                        con.getInputStream()));

                // For each line in the buffer, append it to the StringBuilder.
                String aktuelleZeile = null;
                try {
                    while ((aktuelleZeile = reader.readLine()) != null) {
                        jsonSb.append(aktuelleZeile);
                    }
                } finally {
                    reader.close();
                    con.disconnect();
                }
                json = new JSONObject(jsonSb.toString());
            }
            else{
                // jsonSb is still empty here, so a non-200 reply returns an object with an empty
                // Description and no Code.
                json.put("Description",jsonSb.toString());
            }
            return json;
        }
        // Catch a MalformedURLException.
        catch (MalformedURLException e) {
            // MalformedURLException and ProtocolException are subclasses of IOException, so they
            // must be caught before it to keep their own codes: -10 for a bad URL, -20 for
            // protocol, -30 for other I/O such as an unreachable host, -50 for anything else.
            code = -10;
            message = e.getMessage();
        }
        // Catch if there is a protocol exception.
        catch (ProtocolException e) {
            code = -20;
            message = e.getMessage();
        }
        // Catch if there is an IOException.
        catch (IOException e) {
            code = -30;
            message = e.getMessage();
        }catch (JSONException e) {
            code = -40;
            message = e.getMessage();
        } catch (Exception e) {
            code = -50;
            message = e.getMessage();
        }

        // When the exception has no message, put with null removes Description, leaving only Code.
        try {
            json.put("Code",code);
            json.put("Description",message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Joins the pairs as key=value separated by &, each side URL-encoded as UTF-8, so "a b@c"
     * becomes a+b%40c; the pair order follows HashMap iteration, not argument order.
     */
    private static String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Runs on the main thread after doInBackground; without a delegate the result is dropped and
     * an error is logged.
     */
    @Override
    protected void onPostExecute(JSONObject result)
    {
        //Send the result to your associated listener
        if (null != delegate)
        {
            delegate.postResult(result);
        }
        else
        {
            Log.e("ApiAccess","You have not assigned IApiAccessResponse delegate");
        }
    }
}
