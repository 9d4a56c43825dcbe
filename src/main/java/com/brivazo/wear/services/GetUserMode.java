/*
 * A single-request task like the others in this package. The constructor captures the credentials,
 * the profile id and the device id; doInBackground posts them through GetAdminMode.Poster, and
 * onPostExecute forwards the JSON to delegate. RecupererProfil calls doInBackground directly on
 * its own worker thread and passes null for the handler.
 */
package com.brivazo.wear.services;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

/**
 * Rend le jeton d'administration : POST login, mot de passe, IDProfil et IDMateriel à
 * GetUserMode.php ("Code" 1 = jeton rendu). Le résultat est remis à delegate.
 */
public class GetUserMode extends AsyncTask<JSONObject, JSONObject, JSONObject> {

    private String login = "";
    private String mdp = "";
    private Integer IDProfil = 0;
    private String IDMateriel = "";

    public GetUserMode(String mail, String password, Integer idp, String macAddress, Handler handler) {
        this.login = mail;
        this.mdp = password;
        this.IDProfil = idp;
        this.IDMateriel = macAddress;
    }

    public IApiAccessResponse delegate = null;

    public interface IApiAccessResponse {
        void postResult(JSONObject resultat);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... strings) {
        // The profile id goes under the key IDProfil here, not IDProfilSynchro as in GetData.
        return GetAdminMode.Poster("GetUserMode.php", "login", login, "psw", mdp, "IDProfil", IDProfil, "IDMateriel", IDMateriel);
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
