/*
 * Asks the sync site's sendEmail.php to send a message, passing address, subject, body and profile
 * name as URL-encoded query parameters of an HTTPS GET on a background thread. doInBackground
 * reads the whole reply and parses it as a JSONObject. onPostExecute hands that object, or null
 * after a caught failure, to delegate on the main thread.
 */
package com.brivazo.wear.services;

import android.os.AsyncTask;
import android.util.Log;

import com.brivazo.wear.MobileApplicationContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMail extends AsyncTask<JSONObject, JSONObject, JSONObject> {

    private String adresseCourriel = "";
    private String objet = "";
    private String corps =  "";
    private String nom = "";

    /**
     * All four strings must be non-null: URLEncoder.encode throws NullPointerException on null,
     * and doInBackground does not catch that exception.
     */
    public SendMail(String mail, String myObjet, String myCorps, String materielName) {

        this.adresseCourriel = mail;
        this.objet = myObjet;
        this.corps = myCorps;
        this.nom =materielName;
    }

    //This is the reference to the associated listener
    public IApiAccessResponse delegate=null;

    public  interface IApiAccessResponse {
        void postResult(JSONObject resultat);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params)
    {
        HttpsURLConnection con = null;
        BufferedReader in = null;
        try {
            // Construct data
            String heure = new SimpleDateFormat("HH:mm").format(new Date(Calendar.getInstance().getTimeInMillis())).toString();
            // Each value is encoded as UTF-8, so "a+b@x" becomes a%2Bb%40x; the leading ? starts
            // the query appended after the page name.
            String data = "?email=" + URLEncoder.encode(this.adresseCourriel, "UTF-8");
            data += "&Objet=" + URLEncoder.encode(this.objet, "UTF-8");
            data += "&Corps=" + URLEncoder.encode(this.corps, "UTF-8");
            data += "&Profil=" + URLEncoder.encode(this.nom, "UTF-8");

            String Url = "https://" + MobileApplicationContext.getInstance().getWebSiteSynchro() + "/sendEmail.php" + data;

            URL url = new URL(Url);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; for a code of 400 or above, getInputStream then
            // throws IOException, which ends in a null result.
            int responseCode = con.getResponseCode();

            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            //print result
            System.out.println(response.toString());
            // A reply that is not a JSON object throws JSONException and also ends in null; the
            // println above is the only trace of the raw reply.
            return new JSONObject(response.toString());
        }
        // Catch if the response is not JSON.
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Catch a MalformedURLException.
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Catch if there is a protocol exception.
        catch (ProtocolException e) {
            e.printStackTrace();
        }
        // Catch if there is an IOException.
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // On success the reader is closed a second time here, which BufferedReader allows, and
            // the connection is disconnected on every path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        // Reached only when the request or the reading of its response failed, so
        // delegate.postResult receives null.
        return null;
    }

    /**
     * Runs on the main thread; without a delegate the result is dropped and an error is logged.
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
