/*
 * Stores per-user settings as rows of user id, setting code, group code and a text value. create
 * inserts one row from a Profil and a Param, and clearTable empties the table. REPRISE_1 gives
 * every user a copy of every default row, and REPRISE_2 then overwrites those values from the
 * user's own columns, so it must run after REPRISE_1. Each SQL_INSERT_* statement adds one setting
 * with a default value for users who lack it, and its NOT EXISTS guard allows it to run again.
 */
package com.application.taf.wear.commun.bdd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Profil;

public class TableUtilparam {

    /**
     * Used only by clearTable and create; the static SQL strings spell out the table name
     * themselves.
     */
    private final String TABLE_NAME = "utilparam";

    public static final String SQL_CREATION = "CREATE TABLE utilparam (\n" +
            "  UTL_ID integer ,\n" +
            "  PRD_CODE varchar(20),\n" +
            "  PPG_CODE varchar(45),\n" +
            "  PRD_VALEUR varchar(45)\n" +
            ") ";
    /**
     * A cross join with no condition, so 3 users and 10 default rows give 30 inserted rows. The
     * table has no key, so running it twice duplicates them all.
     */
    public static final String REPRISE_1 = "INSERT INTO utilparam (UTL_ID , PRD_CODE, PPG_CODE, PRD_VALEUR)\n" +
            "select u.UTL_ID , PRD_CODE, PPG_CODE, PRD_VALEUR\n" +
            "from utilisateur as u , paramdefault as pd";

    /**
     * The CASE picks the user column that matches each setting code. PLANNING, SEQUENCE and TIMER
     * all read UTL_SEQACTMONTRE, COULEUR gets a fixed colour, and any other code keeps its value.
     * A row whose utl_id has no match in UTILISATEUR gets NULL, because the scalar subquery
     * returns no row.
     */
    public static final String REPRISE_2 = "UPDATE utilparam set PRD_VALEUR = ( select case " +
            "when utilparam.PRD_CODE = 'AFFALERT'  then cast(UTILISATEUR.UTL_SYNOPTEAFFALERT as string)\n" +
            "when utilparam.PRD_CODE = 'PLANNING' then cast(UTILISATEUR.UTL_SEQACTMONTRE as string)\n" +
            "when utilparam.PRD_CODE = 'PLANNINGACTIF' then cast(UTILISATEUR.UTL_PLANNINGACTIF as string)\n" +
            "when utilparam.PRD_CODE = 'RAPPELALERTE' then cast(UTILISATEUR.UTL_RAPPELALERTE as string)\n" +
            "when utilparam.PRD_CODE = 'RESPECTDELAI' then cast(UTILISATEUR.UTL_RESPECTDELAI as string)\n" +
            "when utilparam.PRD_CODE = 'SEQANNULABLE' then cast(UTILISATEUR.UTL_SEQANNULABLE as string)\n" +
            "when utilparam.PRD_CODE = 'SEQUENCE' then cast(UTILISATEUR.UTL_SEQACTMONTRE as string)\n" +
            "when utilparam.PRD_CODE = 'SEQVALIDABLE' then cast(UTILISATEUR.UTL_SEQVALIDABLE as string)\n" +
            "when utilparam.PRD_CODE = 'SONACTIF' then cast(UTILISATEUR.UTL_SONACTIF as string)\n" +
            "when utilparam.PRD_CODE = 'TIMER' then cast(UTILISATEUR.UTL_SEQACTMONTRE as string)\n" +
            "when utilparam.PRD_CODE = 'VIBRFINDELAI' then cast(UTILISATEUR.UTL_VIBRFINDELAI  as string)\n" +
            "when utilparam.PRD_CODE = 'COULEUR' then '#0000FF'\n" +
            "else PRD_VALEUR END as string\n" +
            "from UTILISATEUR \n" +
            "where utilparam.utl_id = UTILISATEUR.utl_id) ";

    /**
     * Moves the AFFALERT setting from group DEF into group FACE, the group that
     * TableParamgroup.SQL_INSERT_FACE adds.
     */
    public static final String SQL_UPDATE_FACE = "UPDATE utilparam set PPG_CODE = 'FACE' WHERE PPG_CODE = 'DEF' AND PRD_CODE = 'AFFALERT'";

    private BddSqlite bdd;

    public TableUtilparam(BddSqlite bdd) {
        this.bdd = bdd;
    }

    public void clearTable() {
        SQLiteDatabase db = bdd.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * No duplicate check: the table has no key, so calling this twice for the same profile and
     * code stores two rows; insertOrThrow raises an SQLException if the insert fails.
     */
    public void create(Profil profil, Param param) {
        ContentValues values = new ContentValues();
        values.put("UTL_ID", profil.getID());
        values.put("PRD_CODE", param.getCode());
        values.put("PPG_CODE", param.getCodeRegroupement());
        values.put("PRD_VALEUR", param.getValue());
        bdd.getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
    }

    /**
     * Adds TIMERTRIGO = '1' under TIMER for each user who lacks it. With users 1 and 2, where only
     * user 1 already has it, one row is added for user 2.
     */
    public static final String SQL_INSERT_SENS_DECOMPTE = "INSERT INTO utilparam \n" +
            "SELECT UTL_ID, 'TIMERTRIGO', 'TIMER', '1' \n" +
            "FROM UTILISATEUR \n" +
            "WHERE NOT EXISTS (SELECT 1\n" +
            "\t\t\t\t  FROM utilparam\n" +
            "\t\t\t\t  where UTILISATEUR.UTL_ID = utilparam.UTL_ID \n" +
            "\t\t\t\t  and   utilparam.PPG_CODE = 'TIMER'\n" +
            "\t\t\t\t  and   utilparam.PRD_CODE = 'TIMERTRIGO')";

    /**
     * Same pattern: each user without NEXTALTDLAY in group FACE gets it with value '0'.
     */
    public static final String SQL_INSERT_FACE_NEXTALTDLAY = "INSERT INTO utilparam \n" +
            "SELECT UTL_ID, 'NEXTALTDLAY', 'FACE', '0' \n" +
            "FROM UTILISATEUR \n" +
            "WHERE NOT EXISTS (SELECT 1\n" +
            "\t\t\t\t  FROM utilparam\n" +
            "\t\t\t\t  where UTILISATEUR.UTL_ID = utilparam.UTL_ID \n" +
            "\t\t\t\t  and   utilparam.PPG_CODE = 'FACE'\n" +
            "\t\t\t\t  and   utilparam.PRD_CODE = 'NEXTALTDLAY')";


    /**
     * Each user without SEQQRCODE in group SEQUENCE gets it with value '0'.
     */
    public static final String SQL_INSERT_SEQUENCE_QRCODE = "INSERT INTO utilparam \n" +
            "SELECT UTL_ID, 'SEQQRCODE', 'SEQUENCE', '0' \n" +
            "FROM UTILISATEUR \n" +
            "WHERE NOT EXISTS (SELECT 1\n" +
            "\t\t\t\t  FROM utilparam\n" +
            "\t\t\t\t  where UTILISATEUR.UTL_ID = utilparam.UTL_ID \n" +
            "\t\t\t\t  and   utilparam.PPG_CODE = 'SEQUENCE'\n" +
            "\t\t\t\t  and   utilparam.PRD_CODE = 'SEQQRCODE')";

    /**
     * Each user without SPEECH in group SYNTHVOC gets it with value '0'; users who already have it
     * keep their own value.
     */
    public static final String SQL_INSERT_SYNTHVOC_SPEECH = "INSERT INTO utilparam \n" +
            "SELECT UTL_ID, 'SPEECH', 'SYNTHVOC', '0' \n" +
            "FROM UTILISATEUR \n" +
            "WHERE NOT EXISTS (SELECT 1\n" +
            "\t\t\t\t  FROM utilparam\n" +
            "\t\t\t\t  where UTILISATEUR.UTL_ID = utilparam.UTL_ID \n" +
            "\t\t\t\t  and   utilparam.PPG_CODE = 'SYNTHVOC'\n" +
            "\t\t\t\t  and   utilparam.PRD_CODE = 'SPEECH')";
}
