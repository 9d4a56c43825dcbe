/*
 * Holds one alert history record: device id, profile, sequence and alert GUIDs, alert time and an
 * integer state. It serialises to JSON one record at a time, or as a list wrapped under the
 * "Historiques" key.
 */
package com.application.taf.wear.commun.Metier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Historique {
    private String IDMateriel;
    private String GuidProfil;
    private String GuidSequence;
    private String GuidAlerte;
    private Calendar DateAlerte;
    private Integer Etat;

    public String getIDMateriel() {
        return IDMateriel;
    }
    public void setIDMateriel(String IDMateriel) {
        this.IDMateriel = IDMateriel;
    }

    public String getGuidProfil() {
        return GuidProfil;
    }
    public void setGuidProfil(String guidProfil) {
        this.GuidProfil = guidProfil;
    }

    public String getGuidSequence() {
        return GuidSequence;
    }
    public void setGuidSequence(String guidSequence) {
        this.GuidSequence = guidSequence;
    }

    public String getGuidAlerte() {
        return GuidAlerte;
    }
    public void setGuidAlerte(String guidAlerte) {
        GuidAlerte = guidAlerte;
    }

    public Calendar getDateAlerte() {
        return DateAlerte;
    }
    public void setDateAlerte(Calendar dateAlerte) {
        DateAlerte = dateAlerte;
    }

    public Integer getEtat() {
        return Etat;
    }
    public void setEtat(Integer etat) {
        this.Etat = etat;
    }

    /**
     * The date is taken as epoch milliseconds. The calendar is cleared before setTimeInMillis so
     * that no field from the current time remains.
     */
    public Historique(String materiel, String profil, String sequence, String alerte, long date, Integer etat){
        IDMateriel = materiel;
        GuidProfil = profil;
        GuidSequence = sequence;
        GuidAlerte = alerte;
        DateAlerte = Calendar.getInstance();
        DateAlerte.clear();
        DateAlerte.setTimeInMillis(date);
        Etat = etat;
    }

    /**
     * The date is written as "yyyy-MM-dd HH:mm:ss" in the default time zone. An exception, such as
     * a null date, is swallowed, and the object is returned holding only the fields put before it.
     */
    public JSONObject toJson() {
        JSONObject retour = new JSONObject();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            retour.put("IDMateriel", getIDMateriel());
            retour.put("GuidProfil", getGuidProfil());
            retour.put("GuidSequence", getGuidSequence());
            retour.put("GuidAlerte", getGuidAlerte());
            retour.put("DateAlerte", sdf.format(getDateAlerte().getTime()));
            retour.put("Etat", getEtat());
        } catch (Exception exception) {
        }
        return retour;
    }

    /**
     * Each record is converted with the instance toJson and appended in list order.
     */
    public static JSONObject toJson(ArrayList<Historique> historiques) throws JSONException {
        org.json.JSONArray json = new org.json.JSONArray();
        org.json.JSONObject result = new org.json.JSONObject();

        for (Historique historique : historiques ) {
            json.put(historique.toJson());
        }
        result.put("Historiques", json);
        return result;
    }
}
