/*
 * Reads and writes rows of the alerte_occurence_personalisee table, keyed by UTL_ID, SEQ_ID and
 * ALT_ID, each holding an original and a modified date, an active flag and a version. The static
 * isVersionExist and getList methods query by user and version, or by user, sequence and alert.
 * Charger fills an instance from the row matching an occurrence date, or with defaults when none
 * matches. Enregistrer then inserts or updates depending on whether id was set. All dates are
 * stored as text through the shared sp format, which is also what Charger matches on.
 */
package com.application.taf.wear.commun.Metier;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.application.taf.wear.commun.bdd.BddSqlite;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.JsonAOPCodec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class AOP {
    static String TAG = "AOP";
    /**
     * Dates are stored with second precision: 14:05:07.250 is written as 14:05:07, so reloaded
     * values have zero milliseconds and Charger's text match on AOP_DATEORI works to the second.
     */
    final static SimpleDateFormat sp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Both dates start as the creation time until they are loaded or set.
     */
    private Calendar dateOccurence = Calendar.getInstance();
    private Calendar dateModifiee = Calendar.getInstance();
    /**
     * Stays null for new occurrences; only getList and Charger assign it from AOP_ID, and whether
     * it is set decides insert versus update in Enregistrer.
     */
    private Integer id = null;
    private Integer idAlerte = null;
    private Boolean actif = true;

    public static boolean isVersionExist(BddSqlite bddSqlite, Integer i_UtlID, Integer i_iAopVersion) {
        SQLiteDatabase db = bddSqlite.getReadableDatabase();
        String requete = "SELECT 1 as Nbre FROM alerte_occurence_personalisee where UTL_ID = ? AND AOP_VER = ?";
        // Arguments are unboxed by Integer.toString, so a null user id or version throws
        // NullPointerException.
        Cursor c = db.rawQuery(requete, new String[]{Integer.toString(i_UtlID), Integer.toString(i_iAopVersion)});


        // Any matching row counts; SELECT 1 avoids loading the row's columns.
        boolean b = (c.getCount() > 0);
        c.close();

        return b;
    }

    /**
     * Returns occurrences keyed by original occurrence time in milliseconds. Rows sharing that
     * time overwrite each other, and the last one read wins. A row whose dates fail to parse is
     * skipped after its stack trace is printed.
     */
    public static HashMap<Long, AOP> getList(BddSqlite bddSqlite, Integer idUtilisateur, int idSequence, Integer idAlerte) {
        HashMap<Long, AOP> AOPs = new HashMap<>();

        SQLiteDatabase db = bddSqlite.getReadableDatabase();
        String requete = "SELECT * FROM alerte_occurence_personalisee where UTL_ID = ? AND SEQ_ID = ? AND ALT_ID = ? ";
        Cursor c = db.rawQuery(requete, new String[]{Integer.toString(idUtilisateur), Integer.toString(idSequence), Integer.toString(idAlerte)});


        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {

                try {
                    AOP dto = new AOP();
                    dto.id = c.getInt(c.getColumnIndex("AOP_ID"));
                    dto.idAlerte = c.getInt(c.getColumnIndex("ALT_ID"));
                    dto.dateOccurence.setTimeInMillis(sp.parse(c.getString(c.getColumnIndex("AOP_DATEORI"))).getTime());
                    dto.dateModifiee.setTimeInMillis(sp.parse(c.getString(c.getColumnIndex("AOP_DATE"))).getTime());
                    dto.actif = c.getInt(c.getColumnIndex("AOP_ACTIF")) == 1;

                    AOPs.put(dto.dateOccurence.getTimeInMillis(), dto);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                c.moveToNext();
            }
        }

        c.close();

        return AOPs;
    }

    /**
     * True only for objects filled from a stored row.
     */
    public boolean isExist() {
        if (id != null)
            return true;
        return false;
    }



    public Calendar getDateOccurence() {
        return dateOccurence;
    }

    /**
     * Stores the caller's Calendar itself, so later changes to it show here; Charger instead
     * copies times into the existing Calendars.
     */
    public void setDateOccurence(Calendar dateOccurence) {
        this.dateOccurence = dateOccurence;
    }

    public Calendar getDateModifiee() {
        return dateModifiee;
    }

    public void setDateModifiee(Calendar dateModifiee) {
        this.dateModifiee = dateModifiee;
    }

    public boolean isActif() { return this.actif; }

    public void setActif(boolean actif) { this.actif = actif; }

    /**
     * On any encoding failure the stack trace is printed and an empty JSONObject is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JsonAOPCodec jsonAOPCodec = new JsonAOPCodec();
            jsonObject = jsonAOPCodec.encode(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * When id is null, inserts a new row with all ids and GUIDs. Otherwise it updates only the
     * active flag, the dates and the version of the row with that AOP_ID, ignoring the id and GUID
     * arguments. Returns false on any exception instead of throwing. The insert does not read back
     * the new AOP_ID, so id is still null afterwards.
     */
    public boolean Enregistrer( BddSqlite bddSqlite, Integer idContactOuvrant, Integer idSequence, Integer idAlerte, String contactguid, String sequenceguid, String alerteguid, int version) {
        boolean bTerminee;
        try {
            // Si c'est une insertion
            if (id == null) {
                Log.d(TAG, "Enregistrer: dateOccurence : " + sp.format(dateOccurence.getTimeInMillis()));
                Log.d(TAG, "Enregistrer: dateModifiee : " + sp.format(dateModifiee.getTimeInMillis()));
                bddSqlite.getWritableDatabase().execSQL("INSERT INTO " +
                                "alerte_occurence_personalisee (UTL_ID , SEQ_ID, ALT_ID, UTL_GUID, SEQ_GUID, ALT_GUID, AOP_ACTIF, AOP_DATEORI, AOP_DATE, AOP_VER) VALUES (?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{idContactOuvrant, idSequence, idAlerte, contactguid, sequenceguid, alerteguid, (actif ? 1 : 0), sp.format(dateOccurence.getTimeInMillis()), sp.format(dateModifiee.getTimeInMillis()), version});
            } else {
                // si c'est une mise à jour
                bddSqlite.getWritableDatabase().execSQL("UPDATE " +
                                "alerte_occurence_personalisee SET AOP_ACTIF = ?, AOP_DATEORI = ?, AOP_DATE = ?, AOP_VER = ?" +
                                "WHERE AOP_ID = ?",
                        new Object[]{(actif ? 1 : 0), sp.format(dateOccurence.getTimeInMillis()), sp.format(dateModifiee.getTimeInMillis()), version, id});
            }
            bTerminee = true;
        } catch (Exception ex) {
            bTerminee = false;
        }
        return bTerminee;
    }

    /**
     * Same insert-or-update as the other overload, taking the user id and GUID from the Profil,
     * SEQ_ID from the sequence's get_Code(), and the alert's id and GUID.
     */
    public boolean Enregistrer( BddSqlite bddSqlite, Profil profilOuvrant, Sequence sequence, Alerte alerte, int version) {
        boolean bTerminee;
        try {
            // Si c'est une insertion
            if (id == null) {
                Log.d(TAG, "Enregistrer: dateOccurence : " + sp.format(dateOccurence.getTimeInMillis()));
                Log.d(TAG, "Enregistrer: dateModifiee : " + sp.format(dateModifiee.getTimeInMillis()));
                bddSqlite.getWritableDatabase().execSQL("INSERT INTO " +
                                "alerte_occurence_personalisee (UTL_ID , SEQ_ID, ALT_ID, UTL_GUID, SEQ_GUID, ALT_GUID, AOP_ACTIF, AOP_DATEORI, AOP_DATE, AOP_VER) VALUES (?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{profilOuvrant.getID(), sequence.get_Code(), alerte.getId(), profilOuvrant.Guid(), sequence.Guid(), alerte.Guid(), (actif ? 1 : 0), sp.format(dateOccurence.getTimeInMillis()), sp.format(dateModifiee.getTimeInMillis()), version});
            } else {
                // si c'est une mise à jour
                bddSqlite.getWritableDatabase().execSQL("UPDATE " +
                                "alerte_occurence_personalisee SET AOP_ACTIF = ?, AOP_DATEORI = ?, AOP_DATE = ?, AOP_VER = ?" +
                                "WHERE AOP_ID = ?",
                        new Object[]{(actif ? 1 : 0), sp.format(dateOccurence.getTimeInMillis()), sp.format(dateModifiee.getTimeInMillis()), version, id});
            }
            bTerminee = true;
        } catch (Exception ex) {
            bTerminee = false;
        }
        return bTerminee;
    }

    /**
     * Looks up the row for the user, sequence and alert whose occurrence, formatted with sp,
     * matches. If one exists, its values are copied into this object. Otherwise the alert id is
     * taken, both dates are set to the requested occurrence and actif is set to true, while id is
     * left as it was.
     */
    public void Charger( BddSqlite bddSqlite, Integer idOuvrant, Integer idSequence, Integer idAlerte, Calendar dateOccurence) {

        SQLiteDatabase db = bddSqlite.getReadableDatabase();
        String requete = "SELECT * FROM alerte_occurence_personalisee where UTL_ID = ? AND SEQ_ID = ? AND ALT_ID = ? AND AOP_DATEORI = ?";
        Cursor c = db.rawQuery(requete, new String[]{Integer.toString(idOuvrant), Integer.toString(idSequence), Integer.toString(idAlerte), sp.format(dateOccurence.getTimeInMillis())});

        // Si la requete retourne des résultats
        if (c.getCount() > 0) {
            // Only the first matching row is used.
            c.moveToFirst();
            try {
                id = c.getInt(c.getColumnIndex("AOP_ID"));
                this.idAlerte = c.getInt(c.getColumnIndex("ALT_ID"));
                this.dateOccurence.setTimeInMillis(sp.parse(c.getString(c.getColumnIndex("AOP_DATEORI"))).getTime());
                this.dateModifiee.setTimeInMillis(sp.parse(c.getString(c.getColumnIndex("AOP_DATE"))).getTime());
                this.actif = c.getInt(c.getColumnIndex("AOP_ACTIF")) == 1;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {

            this.idAlerte = idAlerte;
            // Times are copied into this object's own Calendars, so the caller's Calendar is not
            // shared.
            this.dateOccurence.setTimeInMillis(dateOccurence.getTimeInMillis());
            this.dateModifiee.setTimeInMillis(dateOccurence.getTimeInMillis());
            this.actif = true;

        }

        c.close();
    }
}
