/*
 * Represents one coloured time range of a 24-hour layout and converts it to and from JSON. The
 * String constructor parses "H:M" text into Calendars dated today. HeureDebut and HeureFin format
 * those Calendars back as zero-padded "HH:MM". getJsonArray and getList wrap or unwrap a list
 * under a "Secteurs" key, so getList(getJsonArray(list)) rebuilds the same colours and times.
 */
package com.application.taf.wear.commun.Metier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Secteur24h {
    private int Couleur;
    private Calendar HeureDeDebut;
    private Calendar HeureDeFin;

    public int getCouleur() {
        return Couleur;
    }
    public void setCouleur(int couleur) {
        Couleur = couleur;
    }

    public Calendar getHeureDeFin() {
        return HeureDeFin;
    }
    public void setHeureDeFin(Calendar heureDeFin) {
        HeureDeFin = heureDeFin;
    }

    public Calendar getHeureDeDebut() {
        return HeureDeDebut;
    }
    public void setHeureDeDebut(Calendar heureDeDebut) {
        HeureDeDebut = heureDeDebut;
    }


    /**
     * Zero-pads both parts, so a sector parsed from "8:0" writes back as "08:00". The String
     * constructor reads both forms the same way.
     */
    public String HeureDebut() {
        return (String.format("%02d", HeureDeDebut.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d", HeureDeDebut.get(Calendar.MINUTE)));
    }
    public String HeureFin() {
        return (String.format("%02d", HeureDeFin.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d", HeureDeFin.get(Calendar.MINUTE)));
    }


    public Secteur24h(int couleur,Calendar heureDeDebut,Calendar heureDeFin){
        Couleur = couleur;
        HeureDeDebut = heureDeDebut;
        HeureDeFin = heureDeFin;
    }

    /**
     * Splits each "H:M" on the colon. A string without a colon throws
     * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException. Date, seconds
     * and milliseconds come from the current time.
     */
    public Secteur24h(int couleur,String heureDeDebut,String heureDeFin){
        Couleur = couleur;
        HeureDeDebut = Calendar.getInstance();
        HeureDeDebut.set(Calendar.HOUR_OF_DAY, Integer.parseInt( heureDeDebut.split(":")[0]));
        HeureDeDebut.set(Calendar.MINUTE, Integer.parseInt( heureDeDebut.split(":")[1]));

        HeureDeFin = Calendar.getInstance();
        HeureDeFin.set(Calendar.HOUR_OF_DAY, Integer.parseInt( heureDeFin.split(":")[0]));
        HeureDeFin.set(Calendar.MINUTE, Integer.parseInt( heureDeFin.split(":")[1]));



    }

/**
 * Writes Couleur as a quoted decimal string, as paramDefaultH24 does. Any failure returns null
 * instead of throwing.
 */
public JSONObject toJson(){
    JSONObject result = null;

    try {
        result = new JSONObject();

        result.put("Couleur", "" + Integer.toString(Couleur));
        result.put("HeureDeDebut", HeureDebut());
        result.put("HeureDeFin", HeureFin());

    } catch (Exception e) {
        result = null;
    }

    return result;
    }

    /**
     * Keeps the order of the input list. A null list throws NullPointerException here, since it is
     * not caught.
     */
    public static JSONObject getJsonArray(   List<Secteur24h> sectors) throws JSONException {

        JSONObject jsonArray = new JSONObject();
        JSONArray array = new JSONArray();

       for(Secteur24h s24:sectors) {
           array.put(s24.toJson()) ;
       }

        jsonArray.put("Secteurs",array);

        return jsonArray;

    }


    /**
     * All or nothing: a null argument, a missing "Secteurs" key or one bad entry discards any
     * sectors already parsed. The result is then an empty list, never null.
     */
    public static List<Secteur24h> getList(JSONObject jSonObject  ) {

       List<Secteur24h> elements= new ArrayList< Secteur24h> ();


        try {
            org.json.JSONArray jArray =  jSonObject.getJSONArray("Secteurs");


            if (jArray != null && jArray.length()>0) {
                for (int i = 0; i < jArray.length(); i++) {


                    org.json.JSONObject jsonChild = jArray.getJSONObject(i);

                    Secteur24h lSecteur24h= new Secteur24h(

                            jsonChild.getInt("Couleur") ,
                            jsonChild.getString("HeureDeDebut"),
                            jsonChild.getString("HeureDeFin")



                    );
                    elements.add(lSecteur24h);
                }

            }

        } catch (Exception e) {
            elements= new ArrayList< Secteur24h> ();
        }

        return elements;
    }

}
