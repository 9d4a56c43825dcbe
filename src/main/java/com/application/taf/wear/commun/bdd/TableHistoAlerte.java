/*
 * Keeps a history of declared alerts in HISTOALERTE, one row per alert with an auto-increment id,
 * the user, sequence and alert GUIDs, a state and a version. Inserer writes the declaration date
 * as text in the "dd/MM/yyyy HH:mm" form; getHistorique reads one profile's rows through
 * fetchAllByProfilGuid, which sorts on a key rebuilt from that text, and fromCursor parses the
 * text back into milliseconds for each Historique. SQL_ALTER_01 then SQL_ALTER_REPRISE_VERSION add
 * the version column to an older table and fill it.
 */
package com.application.taf.wear.commun.bdd;

import android.content.ContentValues;
import android.database.Cursor;

import com.application.taf.wear.commun.Metier.Historique;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TableHistoAlerte {
    private BddSqlite bdd;

    /**
     * The pattern must stay the same as the one parsed in fromCursor and the substr offsets in
     * fetchAllByProfilGuid, or stored dates can no longer be sorted or read.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public static final String TABLE_NAME = "HISTOALERTE";

    public static final String SQL_CREATION = "CREATE TABLE "+TABLE_NAME+" (\n" +
            "  HAL_ID     INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "  MTP_ID     STRING,\n" +
            "  UTL_GUID   STRING,\n" +
            "  SEQ_GUID   STRING,\n" +
            "  ALT_GUID   STRING,\n" +
            "  HAL_DTDECL DATETIME,\n" +
            "  HAL_ETAT   INTEGER, \n" +
            "  HAL_VER    INTEGER \n" +
            ");";


    public static final String SQL_ALTER_01 = "ALTER TABLE HISTOALERTE ADD COLUMN HAL_VER INT;";
    /**
     * Copies each row's user version from UTILISATEUR by matching UTL_GUID; a row with no matching
     * user gets NULL, since the subquery returns no row.
     */
    public static final String SQL_ALTER_REPRISE_VERSION = "UPDATE HISTOALERTE set HAL_VER = (select UTL_VER from UTILISATEUR WHERE HISTOALERTE.UTL_GUID = UTILISATEUR.UTL_GUID) ";




    public TableHistoAlerte(BddSqlite bdd) {
        this.bdd = bdd;
    }
    /**
     * Text in dd/MM/yyyy form does not sort by date, so the ORDER BY picks out year (chars 7-10),
     * month (4-5), day (1-2) and time (12-16) to build yyyyMMddHH:mm, oldest first.
     */
    protected Cursor fetchAllByProfilGuid(String profilGuid) {
        return bdd.getReadableDatabase().query(TABLE_NAME,
                null, "UTL_GUID = ? ", new String[] {profilGuid}, null, null,
                "substr(HAL_DTDECL, 7, 4) || substr(HAL_DTDECL, 4, 2) || substr(HAL_DTDECL, 1, 2) || substr(HAL_DTDECL, 12, 5)");
    }

    /**
     * Returns an empty list, never null, when the profile has no rows; the cursor is closed by the
     * try block.
     */
    public ArrayList<Historique> getHistorique(String currentProfilUUID) {

        ArrayList<Historique> historiqueArrayList = new ArrayList<>();
        try (Cursor cursor = fetchAllByProfilGuid(currentProfilUUID)){
            if (cursor.moveToFirst()){
                do{
                    final Historique historique = fromCursor(cursor);
                    historiqueArrayList.add(historique);
                }while(cursor.moveToNext());
            }
        }
        return historiqueArrayList;
    }

    protected Historique fromCursor(Cursor cursor){
        Historique historique = null;
        try {
            // On a ParseException the method returns null, and getHistorique adds that null to its
            // list as is.
            historique = new Historique(
                    cursor.getString(cursor.getColumnIndex("MTP_ID")),
                    cursor.getString(cursor.getColumnIndex("UTL_GUID")),
                    cursor.getString(cursor.getColumnIndex("SEQ_GUID")),
                    cursor.getString(cursor.getColumnIndex("ALT_GUID")),
                    new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(cursor.getString(cursor.getColumnIndex("HAL_DTDECL"))).getTime(),
                    cursor.getInt(cursor.getColumnIndex("HAL_ETAT")));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return historique;

    }


    public void EffacerTout(){
        bdd.getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    /**
     * Inserer un message dans la table des messages
     * @return Vrai si l'insertion s'est bien passée
     */
    public boolean Inserer(String LeMTP_ID, String LeUTL_GUID, String LeSEQ_GUID, String LeALT_GUID, Calendar LeDate, Integer LeETAT, Integer applicationMaj){
        // Any exception, such as a null LeDate or a failed insertOrThrow, is caught, printed and
        // turned into false.
        boolean retVal = true;
        try
        {

            ContentValues cv = new ContentValues();
            cv.put("MTP_ID", LeMTP_ID);
            cv.put("UTL_GUID", LeUTL_GUID);
            cv.put("SEQ_GUID", LeSEQ_GUID);

            // A null alert GUID is written as SQL NULL explicitly.
            if (LeALT_GUID != null)
                cv.put("ALT_GUID", LeALT_GUID);
            else
                cv.putNull("ALT_GUID");

            cv.put("HAL_DTDECL", dateFormat.format(LeDate.getTime()));
            cv.put("HAL_ETAT", LeETAT);

            cv.put("HAL_VER", applicationMaj);


            bdd.getWritableDatabase().insertOrThrow(TABLE_NAME, null, cv);
        }catch(Exception ex)
        {
            ex.printStackTrace();
            retVal = false;
        }

        return retVal;
    }

}
