/*
 * Maps the UTILISATEUR table, one row per profile, to Profil objects in a SQLite store reached
 * through BddSqlite. The string constants hold the full CREATE statement for a new database, plus
 * numbered ALTER and UPDATE statements that bring an older table up to the same column set. Each
 * read method queries through bdd.getReadableDatabase(), hands the first matching row to
 * fromCursor, and returns null when nothing matches. fetchByIdWithSequenceAndAlerte then adds
 * parameters, sequences and alerts from other tables. createProfilWithId writes the inverse
 * mapping: booleans as 1/0 and the ten hours as text in dateFormat, which fromCursor parses back.
 */
package com.application.taf.wear.commun.bdd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Column names are repeated as string literals in the schema, the migrations, fromCursor and
 * createProfilWithId, so renaming or adding a column means changing all four places consistently.
 */
public class TableUtilisateur {

    // Requetes de creation de la base
    public static final String TABLE_NAME = "UTILISATEUR";

    /**
     * Already contains every column added by the ALTER statements below, so a table built from it
     * needs none of them; SQLite rejects ADD COLUMN for a column that already exists, so running
     * an ALTER on such a table fails.
     */
    public static final String SQL_CREATION
            = "CREATE TABLE " + TABLE_NAME + " (\n"
            + "    UTL_ID              INTEGER PRIMARY KEY\n"
            + "                              NOT NULL,\n"
            + "    UTL_NOM             TEXT,\n"
            + "    UTL_DEFAULT         BOOLEAN NOT NULL,\n"
            + "    UTL_PLANNINGACTIF   BOOLEAN NOT NULL,\n"
            + "    UTL_SYNOPTEAFFALERT BOOLEAN NOT NULL,\n"
            + "     UTL_MATINDEBUT      DATETIME,\n"
            + "    UTL_MATINFIN        DATETIME ,\n"
            + "    UTL_MIDIDEBUT       DATETIME ,\n"
            + "    UTL_MIDIFIN         DATETIME ,\n"
            + "    UTL_APRESMIDIDEBUT  DATETIME ,\n"
            + "    UTL_APRESMIDIFIN    DATETIME ,\n"
            + "    UTL_SOIRDEBUT       DATETIME ,\n"
            + "    UTL_SOIRFIN         DATETIME ,\n"
            + "    UTL_NUITDEBUT       DATETIME ,\n"
            + "    UTL_NUITFIN         DATETIME ,\n"
            + "    UTL_RAPPELALERTE    BOOLEAN, \n"
            + "    UTL_RESPECTDELAI    BOOLEAN, \n"
            + "    UTL_SEQANNULABLE    BOOLEAN, \n"
            + "    UTL_SEQVALIDABLE    BOOLEAN, \n"
            + "    UTL_MONTRE          TEXT, \n"
            + "    UTL_VIBRFINDELAI    BOOLEAN,\n"
            + "    UTL_SEQACTMONTRE    BOOLEAN,\n"
            + "    UTL_ALTCOURRIEL1    TEXT, \n"
            + "    UTL_ALTCOURRIEL2    TEXT, \n"
            + "    UTL_ALTCOURRIEL3    TEXT, \n"
            + "    UTL_INFOALERT       TEXT, \n"
            + "    UTL_LOGIN           TEXT, \n"
            + "    UTL_MDP             TEXT, \n"
            + "    UTL_SONACTIF        BOOLEAN NOT NULL,\n"
            + "    UTL_VER             INTEGER,\n"
            + "    UTL_IDSYNC          INTEGER,\n"
            + "    UTL_TIMERCOLOR      INTEGER,\n"
            + "    UTL_H24             STRING,\n"
            + "    UTL_GUID            STRING\n"
            + ");";

    /**
     * This step and the later ones add a column without NOT NULL, so rows that existed before the
     * step hold NULL there until the matching UPDATE runs; each ALTER therefore has to run before
     * its UPDATE.
     */
    public static final String SQL_ALTER_1 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SYNOPTEAFFALERT\" BOOLEAN";
    /**
     * Sets the new flag to 1 on every existing row, so older profiles read back as true in
     * fromCursor, which tests == 1.
     */
    public static final String SQL_UPDATE_1 = "UPDATE UTILISATEUR SET UTL_SYNOPTEAFFALERT = 1;";

    /**
     * The ten hour columns hold text in dateFormat's pattern despite the DATETIME type, since
     * SQLite stores whatever text is written; no UPDATE follows, so older rows keep NULL and
     * fromCursor turns each NULL into a null Calendar.
     */
    public static final String SQL_ALTER_2_01 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MATINDEBUT\"      DATETIME";
    public static final String SQL_ALTER_2_02 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MATINFIN\"        DATETIME";
    public static final String SQL_ALTER_2_03 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MIDIDEBUT\"       DATETIME";
    public static final String SQL_ALTER_2_04 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MIDIFIN\"         DATETIME";
    public static final String SQL_ALTER_2_05 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_APRESMIDIDEBUT\"  DATETIME";
    public static final String SQL_ALTER_2_06 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_APRESMIDIFIN\"    DATETIME";
    public static final String SQL_ALTER_2_07 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SOIRDEBUT\"       DATETIME";
    public static final String SQL_ALTER_2_08 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SOIRFIN\"         DATETIME";
    public static final String SQL_ALTER_2_09 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_NUITDEBUT\"       DATETIME";
    public static final String SQL_ALTER_2_10 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_NUITFIN\"         DATETIME";

    /**
     * The four flags of this step are filled by SQL_UPDATE_3 in one statement after all four
     * columns exist.
     */
    public static final String SQL_ALTER_3_01 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_RAPPELALERTE\"    BOOLEAN";
    public static final String SQL_ALTER_3_02 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_RESPECTDELAI\"    BOOLEAN";
    public static final String SQL_ALTER_3_03 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SEQANNULABLE\"    BOOLEAN";
    public static final String SQL_ALTER_3_04 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SEQVALIDABLE\"    BOOLEAN";
    /**
     * Backfill values for existing rows: reminder 0, delay respect 1, sequence cancel 1, sequence
     * validation 0, which fromCursor reads as false, true, true, false.
     */
    public static final String SQL_UPDATE_3 = "UPDATE UTILISATEUR SET UTL_RAPPELALERTE = 0, UTL_RESPECTDELAI = 1, UTL_SEQANNULABLE = 1, UTL_SEQVALIDABLE = 0 ; ";

    /**
     * No UPDATE follows, so existing rows keep NULL here and never match
     * getProfileIdLinkedWithWear until a value is written.
     */
    public static final String SQL_ALTER_4_01 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MONTRE\"    TEXT";

    public static final String SQL_ALTER_5_01 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_VIBRFINDELAI\"    BOOLEAN";
    public static final String SQL_UPDATE_5 = "UPDATE UTILISATEUR SET UTL_VIBRFINDELAI = 0";

    public static final String SQL_ALTER_6_01 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_ALTCOURRIEL1\"    TEXT";
    public static final String SQL_ALTER_6_02 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_ALTCOURRIEL2\"    TEXT";
    public static final String SQL_ALTER_6_03 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_ALTCOURRIEL3\"    TEXT";
    public static final String SQL_ALTER_6_04 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_LOGIN\"    TEXT";
    public static final String SQL_ALTER_6_05 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MDP\"    TEXT";

    /**
     * SQL_UPDATE_7_03 sets UTL_VER to 0 on existing rows, while UTL_IDSYNC is left NULL.
     */
    public static final String SQL_ALTER_7_01 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_VER\"    INTEGER";
    public static final String SQL_ALTER_7_02 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_IDSYNC\"    INTEGER";
    public static final String SQL_UPDATE_7_03 = "UPDATE UTILISATEUR SET UTL_VER = 0";

    public static final String SQL_ALTER_8_00 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_GUID\"    STRING";

    public static final String SQL_ALTER_9_00 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SEQACTMONTRE\"    BOOLEAN";
    public static final String SQL_UPDATE_9_01 = "UPDATE UTILISATEUR SET UTL_SEQACTMONTRE= 0";

    public static final String SQL_ALTER_10_00 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_H24\"    STRING";

    public static final String SQL_ALTER_11_00 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_TIMERCOLOR\"    INTEGER";
    /**
     * Stores this one fixed integer in every existing row; the value is wider than 32 bits, and
     * fromCursor reads the column with getInt.
     */
    public static final String SQL_UPDATE_11_00 = "UPDATE UTILISATEUR SET UTL_TIMERCOLOR = 4294901760";

    public static final String SQL_ALTER_12_00 = "ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_INFOALERT\"    TEXT";
    /**
     * Fills the new column on existing rows with an empty text value instead of leaving it NULL.
     */
    public static final String SQL_UPDATE_12_00 = "UPDATE UTILISATEUR SET UTL_INFOALERT = ''";

    /**
     * Supplies the readable and writable databases and the sequence and alert table helpers used
     * by fetchByIdWithSequenceAndAlerte.
     */
    private BddSqlite bdd;

    /**
     * Integer 1 and 0 written for booleans; fromCursor maps exactly 1 back to true, so any other
     * stored integer reads as false.
     */
    private static final Integer TRUE = 1;
    private static final Integer FALSE = 0;
    /**
     * Minute precision only: an hour of 08:30:45.500 is written as "...08:30" and reads back with
     * seconds and milliseconds at 0.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public TableUtilisateur(BddSqlite pbdd) {
        bdd = pbdd;
    }

    /**
     * Returns the UTL_ID of the first row whose UTL_MONTRE equals montre and whose planning flag
     * is 1, or null when none matches. With several matches, the query has no ORDER BY, so which
     * one comes first is left to SQLite. The try-with-resources closes the cursor on every path,
     * including the returns.
     */
    public Long getProfileIdLinkedWithWear(String montre) {

        try (Cursor cursor = bdd.getReadableDatabase()
                .query(
                TABLE_NAME,
                new String[] {"UTL_ID"},
                "(UTL_MONTRE = ?) AND (UTL_PLANNINGACTIF = 1)",
                new String[]{ montre },
                null,
                null,
                null)) {

            if (cursor.moveToFirst()){
                return cursor.getLong(0);
            }else{
                return null;
            }
        }
    }




    /**
     * Loads the row flagged UTL_DEFAULT = 1; if several rows carry the flag, only the first
     * returned is mapped, and null means no profile is marked default.
     */
    public Profil getCurrentProfile() throws Exception {
        try (Cursor cursor = bdd.getReadableDatabase()
                .query(
                TABLE_NAME,
                null,
                "UTL_DEFAULT = 1",
                null,
                null,
                null,
                null)) {

            if (cursor.moveToFirst()){
               return this.fromCursor(cursor);
            }else{
                return null;
            }
        }
    }



    /**
     * Looks up a single profile by primary key, so at most one row can match; the id is bound as
     * text through Long.toString and SQLite compares it against the INTEGER key.
     */
    public Profil fetchById(long id) throws Exception {
        try (Cursor cursor = bdd.getReadableDatabase()
                .query(
                        TABLE_NAME,
                        null,
                        "UTL_ID = ?",
                        new String[] {Long.toString(id)},
                        null,
                        null,
                        null)) {

            if (cursor.moveToFirst()){
                return this.fromCursor(cursor);
            }else{
                return null;
            }
        }
    }

    /**
     * Same lookup as fetchById, but then loads the linked data in order: Params.Charger with the
     * profile ID, then all sequences, then all alerts, each read through bdd while the cursor is
     * still open. A missing row returns null before any of these calls run.
     */
    public Profil fetchByIdWithSequenceAndAlerte(long id) throws Exception {
        try (Cursor cursor = bdd.getReadableDatabase()
                .query(
                        TABLE_NAME,
                        null,
                        "UTL_ID = ?",
                        new String[] {Long.toString(id)},
                        null,
                        null,
                        null)) {

            if (cursor.moveToFirst()){
                Profil mProfil = this.fromCursor(cursor);

                Params params = new Params();
                // Uses the ID read back from the row, which equals id because the query matched on
                // UTL_ID.
                params.Charger(bdd,mProfil.getID());
                mProfil.setMesParams(params);

                mProfil.setSequences(bdd.getTableSequence().fetchAllSequenceByProfileId(mProfil.getID()));

                mProfil.setAlertes(bdd.getTableAlerte().fetchAllByProfileId(mProfil.getID()));

                return mProfil;
            }else{
                return null;
            }
        }
    }


    /**
     * Builds one Profil from the cursor's current row, so the caller must already have moved the
     * cursor onto a row. Each hour starts as the current time, is replaced by the parsed column
     * text, or becomes null when the column is NULL.
     */
    private Profil fromCursor(Cursor c) throws Exception {

        // Throws IllegalArgumentException when the cursor has no UTL_ID column, before any other
        // column is read.
        c.getColumnIndexOrThrow("UTL_ID");


        Calendar matinDebutHeure = Calendar.getInstance();
        Calendar matinFinHeure = Calendar.getInstance();
        Calendar midiDebutHeure = Calendar.getInstance();
        Calendar midiFinHeure = Calendar.getInstance();
        Calendar apresMiDIDEBUTHeure = Calendar.getInstance();
        Calendar apresMidiFinHeure = Calendar.getInstance();
        Calendar soirDebutHeure = Calendar.getInstance();
        Calendar soirFinHeure = Calendar.getInstance();
        Calendar nuitDebutHeure = Calendar.getInstance();
        Calendar nuitFinHeure = Calendar.getInstance();

        // All ten parses share one try, in the order morning through night. After the first parse
        // failure, the later columns are not examined at all, so even a NULL one keeps the current
        // time instead of becoming null.
        try {
             if(c.getString(c.getColumnIndex("UTL_MATINDEBUT"))!=null){
                 // Parsing builds a Date for the day stored in the text, so the resulting Calendar
                 // carries that full day and time, not only hours and minutes.
                 matinDebutHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_MATINDEBUT"))).getTime());
             }else{
                 matinDebutHeure = null;
             }
             if(c.getString(c.getColumnIndex("UTL_MATINFIN"))!=null){
                 matinFinHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_MATINFIN"))).getTime());
             }else{
                 matinFinHeure = null;
             }
             if(c.getString(c.getColumnIndex("UTL_MIDIDEBUT"))!=null){
                 midiDebutHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_MIDIDEBUT"))).getTime());
             }else{
                 midiDebutHeure = null;
             }
            if(c.getString(c.getColumnIndex("UTL_MIDIFIN"))!=null){
                midiFinHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_MIDIFIN"))).getTime());
            }else{
                midiFinHeure = null;
            }
            if(c.getString(c.getColumnIndex("UTL_APRESMIDIDEBUT"))!=null){
                apresMiDIDEBUTHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_APRESMIDIDEBUT"))).getTime());
            }else{
                apresMiDIDEBUTHeure = null;
            }
            if(c.getString(c.getColumnIndex("UTL_APRESMIDIFIN"))!=null){
                apresMidiFinHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_APRESMIDIFIN"))).getTime());
            }else{
                apresMidiFinHeure = null;
            }
            if(c.getString(c.getColumnIndex("UTL_SOIRDEBUT"))!=null){
                soirDebutHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_SOIRDEBUT"))).getTime());
            }else{
                soirDebutHeure = null;
            }
            if(c.getString(c.getColumnIndex("UTL_SOIRFIN"))!=null){
                soirFinHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_SOIRFIN"))).getTime());
            }else{
                soirFinHeure = null;
            }
            if(c.getString(c.getColumnIndex("UTL_NUITDEBUT"))!=null){
                nuitDebutHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_NUITDEBUT"))).getTime());
            }else{
                nuitDebutHeure = null;
            }
            if(c.getString(c.getColumnIndex("UTL_NUITFIN"))!=null){
                nuitFinHeure.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("UTL_NUITFIN"))).getTime());
            }else{
                nuitFinHeure = null;
            }
        } catch (Exception e) {
            // date illisible : les heures restantes gardent l'heure courante
        }

      // Argument order must match the Profil constructor exactly. Booleans are rebuilt with == 1,
      // which mirrors the TRUE/FALSE constants used on write.
      Profil profil =   new Profil(c.getInt(c.getColumnIndex("UTL_ID"))
                ,  (c.getString(c.getColumnIndex("UTL_NOM")))
                , (c.getInt(c.getColumnIndex("UTL_DEFAULT")) == 1)
                , (c.getInt(c.getColumnIndex("UTL_PLANNINGACTIF")) == 1)
                , (c.getInt(c.getColumnIndex("UTL_SONACTIF")) == 1)
                , (c.getInt(c.getColumnIndex("UTL_SYNOPTEAFFALERT")) == 1)
                ,matinDebutHeure
                ,matinFinHeure
                ,midiDebutHeure
                ,midiFinHeure
                ,apresMiDIDEBUTHeure
                ,apresMidiFinHeure
                ,soirDebutHeure
                ,soirFinHeure
                ,nuitDebutHeure
                ,nuitFinHeure
                ,(c.getInt(c.getColumnIndex("UTL_RAPPELALERTE")) == 1)
                ,(c.getInt(c.getColumnIndex("UTL_RESPECTDELAI")) == 1)
                ,(c.getInt(c.getColumnIndex("UTL_SEQANNULABLE")) == 1)
                ,(c.getInt(c.getColumnIndex("UTL_SEQVALIDABLE")) == 1)
                , (c.getString(c.getColumnIndex("UTL_MONTRE")))
                ,(c.getInt(c.getColumnIndex("UTL_VIBRFINDELAI")) == 1)
                , (c.getString(c.getColumnIndex("UTL_ALTCOURRIEL1")))
                , (c.getString(c.getColumnIndex("UTL_ALTCOURRIEL2")))
                , (c.getString(c.getColumnIndex("UTL_ALTCOURRIEL3")))
                , (c.getString(c.getColumnIndex("UTL_LOGIN")))
                , (c.getString(c.getColumnIndex("UTL_MDP")))
                ,  (c.getInt(c.getColumnIndex("UTL_IDSYNC")))
                ,  (c.getInt(c.getColumnIndex("UTL_VER")))
                , (c.getString(c.getColumnIndex("UTL_GUID")))
                ,(c.getInt(c.getColumnIndex("UTL_SEQACTMONTRE")) == 1)
                , (c.getString(c.getColumnIndex("UTL_H24")))
                , (c.getInt(c.getColumnIndex("UTL_TIMERCOLOR")))
                , (c.getString(c.getColumnIndex("UTL_INFOALERT")))
                );

        // Leaves the cursor one row past the mapped one; the callers in this class read a single
        // row and close the cursor right after, so this has no effect on them.
        c.moveToNext();
        return profil;
    }

    /**
     * Util: remove every profile.
     */
    public void clearTable(){
        // A null where clause deletes every row; the table and its columns stay in place.
        SQLiteDatabase db = bdd.getWritableDatabase();
        db.delete(TABLE_NAME,null,null);
    }

    /**
     * Util: create a profile with the given ID.
     */
    public void createProfilWithId(int IDToAssign,Profil mProfile) throws Exception {
        // Writes every column in SQL_CREATION, using the caller's IDToAssign as the key instead of
        // the profile's own ID. Each of the ten hour getters must return a non-null Calendar,
        // because getTime() is called on each one; a profile read with a NULL hour would make this
        // throw NullPointerException before anything is inserted.
        ContentValues values = new ContentValues();
        values.put("UTL_ID", IDToAssign);
        values.put("UTL_NOM", mProfile.getNom());
        values.put("UTL_DEFAULT", (mProfile.isDefault()) ? TRUE : FALSE);
        values.put("UTL_PLANNINGACTIF", (mProfile.isPlanningActif()) ? TRUE : FALSE);
        values.put("UTL_SONACTIF", (mProfile.isSonActive()) ? TRUE : FALSE);
        values.put("UTL_SYNOPTEAFFALERT", (mProfile.isAfficherProchaineAlerte()) ? TRUE : FALSE);

        values.put("UTL_MATINDEBUT", dateFormat.format(mProfile.getMatinDebutHeure().getTime()));
        values.put("UTL_MATINFIN", dateFormat.format(mProfile.getMatinFinHeure().getTime()));
        values.put("UTL_MIDIDEBUT", dateFormat.format(mProfile.getMidiDebutHeure().getTime()));
        values.put("UTL_MIDIFIN", dateFormat.format(mProfile.getMidiFinHeure().getTime()));
        values.put("UTL_APRESMIDIDEBUT",dateFormat.format( mProfile.getApresMidiDebutHeure().getTime()));
        values.put("UTL_APRESMIDIFIN", dateFormat.format(mProfile.getApresMidiFinHeure().getTime()));
        values.put("UTL_SOIRDEBUT", dateFormat.format(mProfile.getSoirDebutHeure().getTime()));
        values.put("UTL_SOIRFIN",dateFormat.format(  mProfile.getSoirFinHeure().getTime()));
        values.put("UTL_NUITDEBUT", dateFormat.format(mProfile.getNuitDebutHeure().getTime()));
        values.put("UTL_NUITFIN", dateFormat.format(mProfile.getNuitFinHeure().getTime()));

        values.put("UTL_RAPPELALERTE", (mProfile.isRappelAutomatique()) ? TRUE : FALSE);
        values.put("UTL_RESPECTDELAI", (mProfile.isRespecterDelaiEtape()) ? TRUE : FALSE);
        values.put("UTL_SEQANNULABLE", (mProfile.isPermettreAnnulationSequence()) ? TRUE : FALSE);
        values.put("UTL_SEQVALIDABLE", (mProfile.isValiderSequenceSansEffectueEtapes()) ? TRUE : FALSE);
        values.put("UTL_MONTRE", mProfile.getMontre());
        values.put("UTL_VIBRFINDELAI", (mProfile.isVibrationSurFinDelai()) ? TRUE : FALSE);
        values.put("UTL_ALTCOURRIEL1", mProfile.getCourrielAlerte1());
        values.put("UTL_ALTCOURRIEL2", mProfile.getCourrielAlerte2());
        values.put("UTL_ALTCOURRIEL3", mProfile.getCourrielAlerte3());
        values.put("UTL_LOGIN", mProfile.getLogin());
        values.put("UTL_MDP", mProfile.getMdp());
        values.put("UTL_IDSYNC", mProfile.getIDProfilSynchro());
        values.put("UTL_VER", mProfile.getVersion());
        values.put("UTL_GUID", mProfile.Guid());
        values.put("UTL_SEQACTMONTRE", (mProfile.isSequencesAccessiblesSurMontre()) ? TRUE : FALSE);
        values.put("UTL_H24", mProfile.getJsonH24String());
        values.put("UTL_TIMERCOLOR",mProfile.getColorTimer());
        values.put("UTL_INFOALERT",mProfile.getMessageUser());

        // insertOrThrow throws SQLException instead of returning -1, for example when IDToAssign
        // is already used as a UTL_ID, so a duplicate ID leaves the table unchanged and raises an
        // error to the caller.
        SQLiteDatabase db = bdd.getWritableDatabase();
        db.insertOrThrow(TABLE_NAME, null, values);


    }
}
