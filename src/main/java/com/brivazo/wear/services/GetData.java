/*
 * A one-shot AsyncTask: the constructor captures the credentials and the sync profile id,
 * doInBackground sends them through the shared GetAdminMode.Poster helper, and onPostExecute
 * passes the JSON to delegate on the main thread. Any arguments given to execute are ignored.
 */
package com.brivazo.wear.services;

import android.os.AsyncTask;
import android.util.Log;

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

    /**
     * Must be assigned before the task finishes, because it is read only in onPostExecute; if it
     * is still null, the result is dropped after an error log.
     */
    public IApiAccessResponse delegate = null;

    public interface IApiAccessResponse {
        void postResult(JSONObject resultat);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... strings) {
        return GetAdminMode.Poster("GetData.php", "login", login, "psw", mdp, "IDProfilSynchro", IDProfilSynchro);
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
