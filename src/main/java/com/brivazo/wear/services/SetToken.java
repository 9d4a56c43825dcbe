/*
 * A single-request task. The constructor keeps the credentials, the device id and the push token,
 * doInBackground posts them through GetAdminMode.Poster, and onPostExecute hands the JSON to
 * delegate on the main thread. Any arguments given to execute are ignored.
 */
package com.brivazo.wear.services;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

/**
 * Transmet le jeton Firebase de l'appareil : POST login, mot de passe, IDMateriel et Token à
 * SetToken.php. Le résultat est remis à delegate.
 */
public class SetToken extends AsyncTask<JSONObject, JSONObject, JSONObject> {

    private String login = "";
    private String mdp = "";
    private String IDMateriel = "";
    private String token = "";

    public SetToken(String mail, String password, String macAddress, String token) {
        this.login = mail;
        this.mdp = password;
        this.IDMateriel = macAddress;
        this.token = token;
    }

    /**
     * Read only in onPostExecute, so it must be set before the task completes; otherwise the
     * result is only logged as an error.
     */
    public IApiAccessResponse delegate = null;

    public interface IApiAccessResponse {
        void postResult(JSONObject resultat);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... strings) {
        return GetAdminMode.Poster("SetToken.php", "login", login, "psw", mdp, "IDMateriel", IDMateriel, "Token", token);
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
