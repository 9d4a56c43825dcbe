/*
 * Runs one sync exchange off the main thread. The constructor stores the credentials, the device
 * id, the position and the serialized alert history. doInBackground posts them and, when the reply
 * carries a Version key, applies local side effects on the worker thread. The JSON then reaches
 * delegate in onPostExecute. The database and preferences of the shared application context are
 * touched from that worker thread.
 */
package com.brivazo.wear.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brivazo.wear.MobileApplicationContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envoie l'historique des alertes et la position à GetIDSynchro.php. Sur réponse du serveur,
 * l'historique est effacé et les délais TpsMajGps / TpsMajPlanning (secondes) sont gardés en ms
 * dans "Picto", comme WebSynchronizationService.
 */
public class GetIDSynchro extends AsyncTask<JSONObject, JSONObject, JSONObject> {

    private String login = "";
    private String mdp = "";
    private String guid = "";
    private String IDMateriel = "";
    private double latitude = -1;
    private double longitude = -1;
    private String historiques = "";

    public GetIDSynchro(String mail, String password, String guid, String macAddress, double latitude, double longitude, String historiques) throws JSONException {
        this.login = mail;
        this.mdp = password;
        this.guid = guid;
        this.IDMateriel = macAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.historiques = historiques;
    }

    public IApiAccessResponse delegate = null;

    public interface IApiAccessResponse {
        void postResult(JSONObject resultat);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... strings) {
        // Coordinates are sent as Double.toString text; for example, 45.5 becomes "45.5". The
        // key/value pairs alternate after the endpoint name.
        JSONObject json = GetAdminMode.Poster("GetIDSynchro.php", "login", login, "psw", mdp, "Guid", guid, "IDMateriel", IDMateriel,
                "Latitude", Double.toString(latitude), "Longitude", Double.toString(longitude), "Historiques", historiques);
        // Only a reply with a Version key clears the alert history and stores the delays; any
        // other reply leaves both as they were.
        if (json.has("Version")) {
            MobileApplicationContext ctx = MobileApplicationContext.getInstance();
            ctx.getBdd().getTableHistoAlerte().EffacerTout();
            try {
                // Delays arrive in seconds and are stored in milliseconds; for example, TpsMajGps
                // 300 becomes 300000. If either key is missing, getLong throws before commit, so
                // neither delay is saved. By then, the history has already been cleared.
                ctx.getSharedPreferences("Picto", Context.MODE_PRIVATE).edit().putLong("TpsMajGps", json.getLong("TpsMajGps") * 1000)
                        .putLong("TpsMajPlanning", json.getLong("TpsMajPlanning") * 1000).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
