package com.brivazo.wear.services;

import android.os.AsyncTask;
import android.util.Log;

import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.wear.MobileApplicationContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTe login, mot de passe et IDProfilSynchro à GetData.php ; le JSON reçu ("Code", "Profil") est
 * remis à delegate.
 */
public class GetData extends AsyncTask<JSONObject, JSONObject, JSONObject> {

    private String login = "";
    private String mdp = "";
    private Integer IDProfilSynchro = 0;

    public GetData(String mail, String password, Integer idp) {
        this.login = mail;
        this.mdp = password;
        this.IDProfilSynchro = idp;
    }

    public IApiAccessResponse delegate = null;

    public interface IApiAccessResponse {
        void postResult(JSONObject resultat);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... strings) {
        return Poster("GetData.php", "login", login, "psw", mdp, "IDProfilSynchro", IDProfilSynchro);
    }

    /**
     * POST comme GetAdminMode (paramètres clé, valeur, ...) vers https://site/page. Réponse 200 : le
     * JSON reçu ; autre statut : seulement "Description" ; exception : "Code" -10 à -50.
     */
    static JSONObject Poster(String page, Object... parametres) {
        JSONObject json = new JSONObject();
        int code;
        String message;
        try {
            Map<String, String> urlParameters = new HashMap<>();
            for (int i = 0; i < parametres.length; i += 2)
                urlParameters.put(parametres[i].toString(), parametres[i + 1].toString());

            URL url = new URL("https://" + MobileApplicationContext.getInstance().getWebSiteSynchro() + "/" + page);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "utf-8");
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", "Mozilla/5.0");

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8));
            writer.write(Singleton.getPostDataString(urlParameters));
            writer.flush();
            writer.close();

            if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                StringBuilder jsonSb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String ligne;
                while ((ligne = reader.readLine()) != null) {
                    jsonSb.append(ligne);
                }
                json = new JSONObject(jsonSb.toString());
            } else {
                json.put("Description", "");
            }
            return json;
        } catch (MalformedURLException e) {
            code = -10;
            message = e.getMessage();
        } catch (ProtocolException e) {
            code = -20;
            message = e.getMessage();
        } catch (IOException e) {
            code = -30;
            message = e.getMessage();
        } catch (JSONException e) {
            code = -40;
            message = e.getMessage();
        } catch (Exception e) {
            code = -50;
            message = e.getMessage();
        }

        try {
            json.put("Code", code);
            json.put("Description", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (null != delegate) {
            delegate.postResult(result);
        } else {
            Log.e("ApiAccess", "You have not assigned IApiAccessResponse delegate");
        }
    }
}
