/*
 * Keeps the app's local SQLite database. onCreate builds the whole current schema and seeds its
 * fixed rows, while onUpgrade replays one numbered step per schema version so that an older file
 * ends in the same shape. The other methods read and write profiles (UTILISATEUR), sequences
 * (EVTTYPE), their steps (EVTSEQ), alerts (EVENEMENT) and per-profile settings (paramdefault
 * merged with utilparam). ChargerSequences returns a map keyed by sequence code as text, which
 * chargerPlanningAlerte needs to attach each alert to its sequence. New rows get their integer key
 * from a MAX+1 query, and date and time slots are stored as "dd/MM/yyyy HH:mm" text.
 */
package com.application.taf.wear.commun.bdd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Secteur24h;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.planification.Alerte;
import com.application.taf.wear.commun.planification.AlerteBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Extends SQLiteOpenHelper, so the framework runs onCreate or onUpgrade on the first
 * getWritableDatabase call. It also declares AutoCloseable, so callers can hold it in
 * try-with-resources.
 */
public class BddSqlite extends SQLiteOpenHelper implements AutoCloseable {

    /**
     * NOM_BDD names the file in the app's database directory. VERSION is what SQLiteOpenHelper
     * compares with the version stored in that file. Raising VERSION needs a case for the new
     * number in onUpgrade and the same schema change in onCreate. Otherwise fresh installs and
     * upgraded installs end with different schemas.
     */
    public final static String NOM_BDD = "taf.db";
    public static final int VERSION = 58;
    /**
     * Log tag used by onUpgrade to trace each version step it applies.
     */
    public static final String TAG = "BddSqlite";

    /**
     * These helpers are built in field initializers and receive this helper. Field initializers
     * run before the constructor body, so no database is open yet. The helpers can reach the
     * database only later, through this object.
     */
    private TableAlerte tableAlerte = new TableAlerte(this);
    private TableSequence tableSequence = new TableSequence(this);
    private TableEtape tableEtape = new TableEtape(this);
    private TableUtilisateur tableUtilisateur = new TableUtilisateur(this);
    /**
     * Unlike the other table helpers, this one takes an already opened SQLiteDatabase, so it can
     * only be assigned in the constructor, after super() has set the helper up.
     */
    private TableAppInfo tableAppInfo;
    private TableHistoAlerte tableHistoAlerte = new TableHistoAlerte(this);
    private TableUtilparam tableUtilparam = new TableUtilparam(this);
    private TableAOP tableAOP  = new TableAOP(this);

    public BddSqlite(Context context) {
        super(context, NOM_BDD, null, VERSION);
        // getWritableDatabase opens the file right away. That is the moment SQLiteOpenHelper runs
        // onCreate for a new file or onUpgrade for an older version. Creating this object
        // therefore does disk work, and any schema migration, synchronously in the caller's
        // thread.
        tableAppInfo  = new TableAppInfo(this.getWritableDatabase());
    }

    /**
     * Runs only when the database file does not exist yet and builds the VERSION schema in one
     * pass, so no onUpgrade step runs on a new install. SQLite accepts type names such as STRING,
     * BOOLEAN and BIT and uses them only to set column affinity. Each table here must match the
     * cumulative result of the upgrade cases.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per profile. The ten *DEBUT and *FIN columns hold day-slot times as "dd/MM/yyyy
        // HH:mm" text, parsed back by ChargerProfil, ChargerProfils and RepriseH24. UTL_H24 holds
        // the JSON array first written by RepriseH24. UTL_PLANNINGACTIF, UTL_SYNOPTEAFFALERT and
        // UTL_SONACTIF are NOT NULL but are not among Enregistrer's bound values, so its INSERT
        // writes literal 1 for them.
        db.execSQL("CREATE TABLE UTILISATEUR (\n" +
                "    UTL_ID              INTEGER PRIMARY KEY\n" +
                "                              NOT NULL,\n" +
                "    UTL_NOM             TEXT,\n" +
                "    UTL_DEFAULT         BOOLEAN NOT NULL,\n" +
                "    UTL_PLANNINGACTIF   BOOLEAN NOT NULL,\n" +
                "    UTL_SYNOPTEAFFALERT BOOLEAN NOT NULL,\n" +
                "     UTL_MATINDEBUT      DATETIME,\n" +
                "    UTL_MATINFIN        DATETIME ,\n" +
                "    UTL_MIDIDEBUT       DATETIME ,\n" +
                "    UTL_MIDIFIN         DATETIME ,\n" +
                "    UTL_APRESMIDIDEBUT  DATETIME ,\n" +
                "    UTL_APRESMIDIFIN    DATETIME ,\n" +
                "    UTL_SOIRDEBUT       DATETIME ,\n" +
                "    UTL_SOIRFIN         DATETIME ,\n" +
                "    UTL_NUITDEBUT       DATETIME ,\n" +
                "    UTL_NUITFIN         DATETIME ,\n" +
                "    UTL_RAPPELALERTE    BOOLEAN, \n" +
                "    UTL_RESPECTDELAI    BOOLEAN, \n" +
                "    UTL_SEQANNULABLE    BOOLEAN, \n" +
                "    UTL_SEQVALIDABLE    BOOLEAN, \n" +
                "    UTL_MONTRE          TEXT, \n" +
                "    UTL_VIBRFINDELAI    BOOLEAN,\n" +
                "    UTL_SEQACTMONTRE    BOOLEAN,\n" +
                "    UTL_ALTCOURRIEL1    TEXT, \n" +
                "    UTL_ALTCOURRIEL2    TEXT, \n" +
                "    UTL_ALTCOURRIEL3    TEXT, \n" +
                "    UTL_INFOALERT       TEXT, \n" +
                "    UTL_LOGIN           TEXT, \n" +
                "    UTL_MDP             TEXT, \n" +
                "    UTL_SONACTIF        BOOLEAN NOT NULL,\n" +
                "    UTL_VER             INTEGER,\n" +
                "    UTL_IDSYNC          INTEGER,\n" +
                "    UTL_TIMERCOLOR      INTEGER,\n" +
                "    UTL_H24             STRING,\n" +
                "    UTL_GUID            STRING\n" +
                ");");

        // Sequences. EVT_ID is the key that EVTSEQ and EVENEMENT rows point to, and UTL_ID ties a
        // sequence to its owning profile. EVT_GUID and UTL_GUID repeat those links as UUID text.
        // EnregistrerSequence writes these columns and derives a new EVT_ID as MAX(EVT_ID)+1.
        db.execSQL("CREATE TABLE EVTTYPE (\n" +
                "    EVT_ID         INTEGER (0) PRIMARY KEY,\n" +
                "    UTL_ID         INTEGER, \n" +
                "    EVT_TITRE      STRING,\n" +
                "    EVT_MESSAGE    STRING,\n" +
                "    EVT_PATHIMG    STRING,\n" +
                "    EVT_SON        STRING,\n" +
                "    EVT_LIEU       STRING,\n" +
                "    EVT_IMGMD5     STRING,\n" +
                "    EVT_SONMD5     STRING,\n" +
                "    EVT_VER        INTEGER,\n" +
                "    EVT_NFC        STRING,\n" +
                "    EVT_GUID       STRING,\n" +
                "    UTL_GUID       STRING,   " +
                " SEQ_VISIBLEUSR INTEGER,    " +
                " SEQ_CATEGORIE  STRING,    " +
                " SEQ_TRANSAUTO  INTEGER" +
                " );");

        // Steps of a sequence. The table has no primary key: a step is identified by the pair
        // (EVT_ID, EVS_ID). PictoCreer numbers EVS_ID within each sequence, so the same EVS_ID
        // appears under many sequences. EVS_NOORD is the display position; ChargerSequences sorts
        // on it and PictoSupprimer keeps it gap-free after a delete.
        db.execSQL("CREATE TABLE EVTSEQ(\n" +
                "    EVS_ID         INTEGER,\n" +
                "    EVT_ID         BIGINT (0),\n" +
                "    EVS_NOORD      INTEGER,\n" +
                "    EVS_PATHIMG    STRING,\n" +
                "    EVS_IMGMD5     STRING,\n" +
                "    EVS_TXT        STRING,\n" +
                "    EVS_DUREE      BIGINT,\n" +
                "    EVS_SON        STRING,\n" +
                "    EVS_SONMD5     STRING,\n" +
                "    EVS_VER        INTEGER,\n" +
                "    EVT_GUID       STRING,\n" +
                "    EVS_GUID       STRING\n" +
                ");");

        // Alerts. Every NOT NULL column must be supplied on insert, which is why EnregistrerAlerte
        // always writes frequency 1 with unit 'DAYS'. The day flags and EVE_ACTIF are stored as 0
        // or 1 and read back by comparing with 1, so any other value loads as false.
        db.execSQL("CREATE TABLE EVENEMENT (\n" +
                "    EVE_ID              BIGINT   PRIMARY KEY\n" +
                "                                 NOT NULL,\n" +
                "    EVT_ID              BIGINT   NOT NULL,\n" +
                "    UTL_ID              INTEGER  NOT NULL,\n" +
                "    EVE_DTDEBUT         DATETIME NOT NULL,\n" +
                "    EVE_DTFIN           DATETIME,\n" +
                "    EVE_FREQUENCEVALEUR INTEGER  NOT NULL,\n" +
                "    EVE_FREQUENCEUNITE  TEXT     NOT NULL,\n" +
                "    EVE_VALABLELUNDI    BIT      NOT NULL,\n" +
                "    EVE_VALABLEMARDI    BIT      NOT NULL,\n" +
                "    EVE_VALABLEMERCREDI BIT      NOT NULL,\n" +
                "    EVE_VALABLEJEUDI    BIT      NOT NULL,\n" +
                "    EVE_VALABLEVENDREDI BIT      NOT NULL,\n" +
                "    EVE_VALABLESAMEDI   BIT      NOT NULL,\n" +
                "    EVE_VALABLEDIMANCHE BIT      NOT NULL,\n" +
                "    EVE_ACTIF           BIT      NOT NULL,\n" +
                "    EVE_VER             INTEGER  NOT NULL,\n" +
                "    EVE_SYNOPTE         BIT, \n" +
                "    EVE_MESSAGE         STRING,\n" +
                "    EVE_DTCREA          DATETIME,\n" +
                "    EVE_DTMAJ           DATETIME,\n" +
                "    EVE_DELAI           INT,\n" +
                "    EVE_GUID            STRING,\n" +
                "       EVT_GUID            STRING,\n" +
                "       UTL_GUID            STRING, \n" +
                "    ALT_TYPOCC          STRING,\n" +
                "    ALT_JOURDT          DATETIME,\n" +
                "     ALT_SON             BIT,\n" +
                "     ALT_JOURDELAI       INT,\n" +
                "     ALT_SemaineType     INT\n" +
                " );");

        // Key/value store: APP_CD is the key. The value lives in APP_STRING, or in APP_BLOB for
        // the password row. Each key is inserted below with a null value, so its row exists from
        // the first start.
        db.execSQL("CREATE TABLE APPINFO (\n" +
                "    APP_CD         TEXT PRIMARY KEY\n" +
                "                   NOT NULL,\n" +
                "    APP_STRING     TEXT,\n" +
                "    APP_BLOB       BLOB);");

        // Mot de passe
        db.execSQL("INSERT INTO APPINFO (APP_CD, APP_BLOB) " +
                "VALUES('PASSW', null )");

        // Date à traiter
        db.execSQL("INSERT INTO APPINFO (APP_CD, APP_STRING) " +
                "VALUES('DTATRAITER', null )");

        // Adresse mail
        db.execSQL("INSERT INTO APPINFO (APP_CD, APP_STRING) " +
                "VALUES('MAIL', null )");

        db.execSQL("CREATE TABLE HISTOALERTE (\n" +
                "  HAL_ID     INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,\n"+
                "  MTP_ID     STRING,\n" +
                "  UTL_GUID   STRING,\n" +
                "  SEQ_GUID   STRING,\n" +
                "  ALT_GUID   STRING,\n" +
                "  HAL_DTDECL DATETIME,\n" +
                "  HAL_ETAT   INTEGER, \n" +
                "  HAL_VER    INTEGER \n"+
               ");");

        // Jeton
        db.execSQL("INSERT INTO APPINFO (APP_CD, APP_STRING) " +
                "VALUES('TOKEN', null )");

        // Unlike the other seeded keys, 'AUT' starts at 0 instead of null.
        db.execSQL("INSERT INTO APPINFO (APP_CD, APP_STRING) " +
                "VALUES('AUT', 0 )");

        // Setting groups. PPG_NOORD orders the groups in ChargerParamsDuProfil's query. That
        // method also copies PPG_LIBELLE, PPG_PANELETAT and PPG_INFO into every Param of the
        // group.
        db.execSQL("CREATE TABLE paramgroup (\n" +
                "  PPG_CODE varchar(10) PRIMARY KEY,\n" +
                "  PPG_NOORD INTEGER,\n" +
                "  PPG_LIBELLE varchar(45),\n" +
                "  PPG_PANELETAT INTEGER,\n" +
                "  PPG_INFO varchar(45) \n" +
                ")");

        // AFFE => Affichage Ecran Mode user
        db.execSQL("INSERT INTO paramgroup VALUES ('AFFE',4,'EcranModeUser',1,NULL), " +
                "('CALT',3,'ComportementAlerte',1,'InfoAlerte'), "+
                "('DEF',1,'Alerte',1,NULL), " +
                "('PLAN',5,'Planning',1,NULL)," +
                "('FACE',6,'Visuel',1,NULL)," +
                "('TIMER',2,'Minuteur',1,NULL)," +
                "('SEQUENCE', '7', 'Sequence', '1', NULL)," +
                "('SYNTHVOC', '8', 'SynthVoc', '1', NULL)");

        // One row per setting, with its default PRD_VALEUR stored as text. PRD_CODE is the primary
        // key, so a code can belong to only one group. ChargerParamsDuProfil lists every row of
        // this table and takes the profile's own value from utilparam when there is one.
        db.execSQL("CREATE TABLE paramdefault (\n" +
                "  PRD_CODE varchar(20) PRIMARY KEY,\n" +
                "  PPG_CODE varchar(45),\n" +
                "  PRD_LIBELLE varchar(45),\n" +
                "  PRD_VALEUR varchar(45),\n" +
                "  PRD_TYPEVAL varchar(45),\n" +
                "  PRD_CONVERTFIELD varchar(45),\n" +
                "  PRD_NOORD INT\n" +
                ") ");
        // Booleans are stored as the text '1' or '0', and the timer colour as a hex string.
        // PRD_NOORD is given only where a group needs an explicit order, here the four TIMER
        // settings. onUpgrade cases 44 to 53 add the same codes one by one, using INSERT ... WHERE
        // NOT EXISTS.
        db.execSQL("INSERT INTO `paramdefault` VALUES ('AFFALERT','FACE','affAlerte','1','boolean',NULL,NULL), " +
                "('NAVIGATION','PLAN','navPlanning','1','boolean',NULL,NULL)," +
                "('PLANNING','AFFE','affPlanning','1','boolean',NULL,NULL)," +
                "('SEQUENCE','AFFE','affSeq','1','boolean',NULL,NULL), " +
                "('TIMER','AFFE','affTimer','1','boolean',NULL,NULL)," +
                "('PLANNINGACTIF','DEF','activerAlerte','1','boolean',NULL,NULL)," +
                "('SONACTIF','DEF','activerSon','1','boolean',NULL,NULL)," +
                "('RAPPELALERTE','CALT','rappelAuto','0','boolean',NULL,NULL)," +
                "('RESPECTDELAI','CALT','respectDelai','1','boolean',NULL,NULL)," +
                "('SEQANNULABLE','CALT','annulSeq','1','boolean',NULL,NULL)," +
                "('SEQVALIDABLE','CALT','validSeqSansEtape','0','boolean',NULL,NULL)," +
                "('VIBRFINDELAI','CALT','vibreFinEtape','1','boolean',NULL,NULL)," +
                "('SEQQRCODE', 'SEQUENCE', 'SeqQrCode', '0', 'boolean',NULL,NULL)," +
                "('COULEUR','TIMER','couleurMinuteur','#0000FF','color',NULL,1)," +
                "('TIMERTRIGO','TIMER','sensdecompte','1','boolean',NULL,2)," +
                "('ACCES_SON', 'TIMER', 'accesson', '0', 'boolean',NULL,3)," +
                "('FIN_SON', 'TIMER', 'finson', '1', 'boolean',NULL,4), " +
                "('SPEECH', 'SYNTHVOC', 'speech', '0', 'boolean',NULL,null), " +
                "('NEXTALTDLAY', 'FACE', 'nextaltdlay', '0', 'boolean',NULL,null);");

        // Per-profile overrides of paramdefault, meant as one row per (UTL_ID, PPG_CODE,
        // PRD_CODE). The schema does not enforce that uniqueness. enregistrerParam checks for an
        // existing row before inserting, and the upgrade inserts use WHERE NOT EXISTS for the same
        // reason.
        db.execSQL("CREATE TABLE utilparam (\n" +
                "  UTL_ID integer ,\n" +
                "  PRD_CODE varchar(20),\n" +
                "  PPG_CODE varchar(45),\n" +
                "  PRD_VALEUR varchar(45)\n" +
                ") ");

    // Recurrence Date personalisée
    db.execSQL("CREATE TABLE alerte_occurence_personalisee (" +
                "AOP_ID INTEGER PRIMARY KEY  AUTOINCREMENT," +
                "UTL_ID INTEGER," +
                "SEQ_ID INTEGER," +
                "ALT_ID INTEGER," +
                "UTL_GUID VARCHAR(100)," +
                "SEQ_GUID VARCHAR(100)," +
                "ALT_GUID VARCHAR(100)," +
                "AOP_ACTIF INT NOT NULL," +
                "AOP_DATEORI DATETIME NOT NULL," +
                "    AOP_DATE DATETIME NULL," +
                " AOP_VER INT(11) NOT NULL)");
    }


    /**
     * Each turn of the loop applies the step for one version number, from oldVersion+1 up to
     * newVersion inclusive, in ascending order. Example: a file at 55 opened with VERSION 58 runs
     * cases 56, 57 and 58. The order of case labels in the source has no effect. Numbers without a
     * case (3, 21, 22, 33) and the empty case 48 change nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase arg0, int oldVersion, int newVersion) {

        // oldVersion itself serves as the loop counter, and the pre-increment skips the version
        // the file is already at.
        while(++oldVersion <= newVersion) {
            Log.d(TAG, "onUpgrade: " + Integer.toString(oldVersion));
            // Every case ends with break except 18, which deliberately continues into 19.
            switch (oldVersion){
                // Adds the path columns before RecupererLesRessources writes the extracted files'
                // paths into them.
                case 7:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"EVT_PATHIMG\" STRING");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_PATHIMG\" STRING");
                    RecupererLesRessources(arg0);
                    break;
                // Adds version and sync columns. Only UTL_VER is backfilled with 0; EVT_VER,
                // EVS_VER and EVE_VER stay null on rows that already exist.
                case 20:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_VER\"    INTEGER");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_IDSYNC\"    INTEGER");
                    arg0.execSQL("UPDATE UTILISATEUR SET UTL_VER = 0");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"EVT_VER\" INTEGER");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_VER\" INTEGER");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_VER\" INT");
                    break;
                // Falls through into case 19, so this step adds all four MD5 columns. Example:
                // upgrading from 17 runs step 18, which adds the EVS and EVT columns, then step
                // 19. Step 19 tries the EVT columns again; those ALTERs fail because the columns
                // exist, and the empty catch blocks absorb the failure so the upgrade continues.
                case 18:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_IMGMD5\" STRING");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_SONMD5\" STRING");
                    // la suite est commune avec la version 19
                case 19:
                    // Each ALTER has its own try, so a duplicate-column failure on the first one
                    // does not skip the second.
                    try {
                        arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"EVT_IMGMD5\" STRING");
                    } catch (Exception ex){}
                    try {
                        arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"EVT_SONMD5\" STRING");
                    } catch (Exception ex){}
                    break;
                // Adds three alert e-mail columns plus login and password columns; existing
                // profiles keep null in all five.
                case 17:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_ALTCOURRIEL1\"    TEXT");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_ALTCOURRIEL2\"    TEXT");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_ALTCOURRIEL3\"    TEXT");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_LOGIN\"    TEXT");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MDP\"    TEXT");
                    break;
                // ALTER TABLE ADD COLUMN leaves the new column null on old rows, so the UPDATE
                // gives existing profiles an explicit 0.
                case 16:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_VIBRFINDELAI\"    BOOLEAN");
                    arg0.execSQL("UPDATE UTILISATEUR SET UTL_VIBRFINDELAI = 0");
                    break;
                // Every existing alert gets a delay of 0 in the new column.
                case 15:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_DELAI\" INT");
                    arg0.execSQL("UPDATE EVENEMENT SET EVE_DELAI = 0;");
                    break;
                case 14:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MONTRE\"    TEXT");
                    break;
                // The four new flags get 0, 1, 1, 0. These are the same values paramdefault later
                // uses as defaults for RAPPELALERTE, RESPECTDELAI, SEQANNULABLE and SEQVALIDABLE.
                case 13:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_RAPPELALERTE\"    BOOLEAN");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_RESPECTDELAI\"    BOOLEAN");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SEQANNULABLE\"    BOOLEAN");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SEQVALIDABLE\"    BOOLEAN");
                    arg0.execSQL("UPDATE UTILISATEUR SET UTL_RAPPELALERTE = 0, UTL_RESPECTDELAI = 1, UTL_SEQANNULABLE = 1, UTL_SEQVALIDABLE = 0 ; ");
                    break;
                // The ten slot columns are added empty. The load methods turn a null slot into a
                // null Calendar.
                case 12:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MATINDEBUT\"      DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MATINFIN\"        DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MIDIDEBUT\"       DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_MIDIFIN\"         DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_APRESMIDIDEBUT\"  DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_APRESMIDIFIN\"    DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SOIRDEBUT\"       DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SOIRFIN\"         DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_NUITDEBUT\"       DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_NUITFIN\"         DATETIME");
                    break;
                // Existing profiles get 1 for the new flag.
                case 11:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SYNOPTEAFFALERT\" BOOLEAN");
                    arg0.execSQL("UPDATE UTILISATEUR SET UTL_SYNOPTEAFFALERT = 1;");
                    break;
                // Existing alerts get 1 for the new flag.
                case 10:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_SYNOPTE\" BIT");
                    arg0.execSQL("UPDATE EVENEMENT SET EVE_SYNOPTE = 1;");
                    break;
                // Drops columns by rebuilding each table: copy the kept columns into a _tmp table,
                // drop the original, then rename the copy. CREATE TABLE ... AS SELECT copies only
                // column names and data. Constraints of the old definition, such as the EVT_ID
                // primary key, are not carried into the rebuilt table.
                case 9:
                    //EVTTYPE
                    arg0.execSQL("CREATE TABLE EVTTYPE_tmp AS SELECT EVT_ID, UTL_ID, EVT_TITRE, EVT_MESSAGE,EVT_PATHIMG,EVT_SON, EVT_LIEU    FROM EVTTYPE;");
                    // The drop comes after the copy is complete and before the rename, because the
                    // rename needs the original name to be free.
                    arg0.execSQL("DROP  TABLE EVTTYPE ;");
                    arg0.execSQL("ALTER TABLE EVTTYPE_tmp RENAME TO EVTTYPE ;");
                    //EVTSEQ
                    arg0.execSQL("CREATE TABLE EVTSEQ_tmp AS SELECT EVS_ID, EVT_ID, EVS_NOORD, EVS_PATHIMG, EVS_TXT, EVS_DUREE, EVS_SON   FROM EVTSEQ;");
                    arg0.execSQL("DROP TABLE EVTSEQ ;");
                    arg0.execSQL("ALTER TABLE EVTSEQ_tmp RENAME TO EVTSEQ ;");
                    break;
                // Gives sequences an owner column. RepriseSequenceParProfil then splits each
                // shared sequence into one copy per profile that has alerts on it.
                case 8:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"UTL_ID\" INTEGER");
                    RepriseSequenceParProfil(arg0);
                    break;
                // Creates APPINFO with only the password row. Cases 26, 32, 36 and 37 later add
                // DTATRAITER, MAIL, TOKEN and AUT, so an upgraded file ends with the same keys
                // that onCreate seeds.
                case 6:
                    arg0.execSQL("CREATE TABLE APPINFO (\n" +
                            "    APP_CD         TEXT PRIMARY KEY\n" +
                            "                   NOT NULL,\n" +
                            "    APP_STRING     TEXT,\n" +
                            "    APP_BLOB       BLOB);");

                    // Mot de passe
                    arg0.execSQL("INSERT INTO APPINFO (APP_CD, APP_BLOB) " +
                            "VALUES('PASSW', null )");
                    break;

                case 5:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_MESSAGE\" STRING");
                    break;

                case 4:
                   arg0.execSQL("ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_DUREE\" BIGINT");
                    break;

                case 2:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"EVT_LIEU\" STRING");
                    break;
                // Moves the media referenced by every sequence and step into app storage and
                // records their MD5 values.
                case 23:
                    RecupererLesRessources21(arg0);
                    break;

                // Adds GUID text columns next to the integer keys. RecalculerClefs then fills them
                // with fresh UUIDs, so each child row carries its parent's GUID.
                case 24:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_GUID\"    STRING");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"UTL_GUID\" STRING");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"EVT_GUID\" STRING");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVT_GUID\" STRING");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_GUID\" STRING");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_GUID\" STRING");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVT_GUID\" STRING");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"UTL_GUID\" STRING");
                    RecalculerClefs(arg0);
                    break;
                case 25:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"EVT_NFC\" STRING");
                    break;
                // Adds the DTATRAITER key, which onCreate seeds directly.
                case 26:
                    arg0.execSQL("INSERT INTO APPINFO (APP_CD, APP_STRING) " +
                            "VALUES('DTATRAITER', null )");
                    break ;

                // Every alert that exists before this step is marked with the 'WeekScheduler'
                // occurrence type.
                case 27:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_TYPOCC\" STRING");
                    arg0.execSQL("UPDATE EVENEMENT SET ALT_TYPOCC = 'WeekScheduler';");
                    break;
                // The fixed-date columns stay null on old alerts. chargerPlanningAlerte reads a
                // null ALT_JOURDT as 0 ms and a null ALT_JOURDELAI as 0.
                case 28:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_JOURDT\" DATETIME");
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_JOURDELAI\" INT");
                    break;
                case 29:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_SEQACTMONTRE\"    BOOLEAN");
                    arg0.execSQL("UPDATE UTILISATEUR SET UTL_SEQACTMONTRE= 0");
                    break;
                // The column is added first because RepriseH24's UPDATE writes into it.
                case 30:
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_H24\"    STRING");
                    RepriseH24(arg0);
                    break;
                // Sound is switched on for every existing alert.
                case 31:
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_SON\" BIT");
                    arg0.execSQL("UPDATE  EVENEMENT SET ALT_SON = 1");
                    break;
                case 32:
                    arg0.execSQL("INSERT INTO APPINFO (APP_CD, APP_STRING) " +
                            "VALUES('MAIL', null )");
                    break ;

                // Every existing profile receives the same stored timer colour value.
                case 34 :
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_TIMERCOLOR\"    INTEGER");
                    arg0.execSQL("UPDATE UTILISATEUR SET UTL_TIMERCOLOR = 4294901760");
                    break ;

                // Same definition as the one in onCreate.
                case 35:
                    arg0.execSQL("CREATE TABLE HISTOALERTE (\n" +
                            "  HAL_ID     INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,\n"+
                            "  MTP_ID     STRING,\n" +
                            "  UTL_GUID   STRING,\n" +
                            "  SEQ_GUID   STRING,\n" +
                            "  ALT_GUID   STRING,\n" +
                            "  HAL_DTDECL DATETIME,\n" +
                            "  HAL_ETAT   INTEGER, \n" +
                            "  HAL_VER    INTEGER \n"+
                    ");");
                    break;
                case 36:
                    arg0.execSQL("INSERT INTO APPINFO (APP_CD, APP_STRING) " +
                            "VALUES('TOKEN', null )");
                    break ;
                // Seeds 'AUT' with 0, as onCreate does.
                case 37:
                    arg0.execSQL("INSERT INTO APPINFO (APP_CD, APP_STRING) " +
                            "VALUES('AUT', 0 )");
                    break;
                // Existing alerts get week type 0.
                case 38 :
                    arg0.execSQL("ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_SemaineType\" INT");
                    arg0.execSQL("UPDATE  EVENEMENT SET ALT_SemaineType = 0");
                    break ;

                // Creates the three settings tables and seeds them, for files that predate them;
                // utilparam stays empty until case 40.
                case 39 :
                    arg0.execSQL("CREATE TABLE paramgroup (\n" +
                            "  PPG_CODE varchar(10) PRIMARY KEY,\n" +
                            "  PPG_NOORD INTEGER,\n" +
                            "  PPG_LIBELLE varchar(45),\n" +
                            "  PPG_PANELETAT INTEGER,\n" +
                            "  PPG_INFO varchar(45) \n" +
                            ")");

                    // AFFE => Affichage Ecran Mode user
                    arg0.execSQL("INSERT INTO paramgroup VALUES ('AFFE',4,'EcranModeUser',1,NULL), " +
                            "('CALT',3,'ComportementAlerte',1,'InfoAlerte'), "+
                            "('DEF',1,'Alerte',1,NULL), " +
                            "('PLAN',5,'Planning',1,NULL)," +
                            "('FACE',6,'Visuel',1,NULL)," +
                            "('TIMER',2,'Minuteur',1,NULL)," +
                            "('SEQUENCE', '7', 'Sequence', '1', NULL)," +
                            "('SYNTHVOC', '8', 'SynthVoc', '1', NULL)");

                    arg0.execSQL("CREATE TABLE paramdefault (\n" +
                            "  PRD_CODE varchar(20) PRIMARY KEY,\n" +
                            "  PPG_CODE varchar(45),\n" +
                            "  PRD_LIBELLE varchar(45),\n" +
                            "  PRD_VALEUR varchar(45),\n" +
                            "  PRD_TYPEVAL varchar(45),\n" +
                            "  PRD_CONVERTFIELD varchar(45),\n" +
                            "  PRD_NOORD INT\n" +
                            ") ");
                    arg0.execSQL("INSERT INTO `paramdefault` VALUES ('AFFALERT','FACE','affAlerte','1','boolean',NULL,NULL), " +
                            "('NAVIGATION','PLAN','navPlanning','1','boolean',NULL,NULL)," +
                            "('PLANNING','AFFE','affPlanning','1','boolean',NULL,NULL)," +
                            "('SEQUENCE','AFFE','affSeq','1','boolean',NULL,NULL), " +
                            "('TIMER','AFFE','affTimer','1','boolean',NULL,NULL)," +
                            "('PLANNINGACTIF','DEF','activerAlerte','1','boolean',NULL,NULL)," +
                            "('SONACTIF','DEF','activerSon','1','boolean',NULL,NULL)," +
                            "('RAPPELALERTE','CALT','rappelAuto','0','boolean',NULL,NULL)," +
                            "('RESPECTDELAI','CALT','respectDelai','1','boolean',NULL,NULL)," +
                            "('SEQANNULABLE','CALT','annulSeq','1','boolean',NULL,NULL)," +
                            "('SEQVALIDABLE','CALT','validSeqSansEtape','0','boolean',NULL,NULL)," +
                            "('VIBRFINDELAI','CALT','vibreFinEtape','1','boolean',NULL,NULL)," +
                            "('SEQQRCODE', 'SEQUENCE', 'SeqQrCode', '0', 'boolean',NULL,NULL)," +
                            "('COULEUR','TIMER','couleurMinuteur','#0000FF','color',NULL,1)," +
                            "('TIMERTRIGO','TIMER','sensdecompte','1','boolean',NULL,2)," +
                            "('ACCES_SON', 'TIMER', 'accesson', '0', 'boolean',NULL,3)," +
                            "('FIN_SON', 'TIMER', 'finson', '1', 'boolean',NULL,4), " +
                            "('SYNTHVOC', 'SPEECH', 'synthvoc', '0', 'boolean',NULL,null), " +
                            "('NEXTALTDLAY', 'FACE', 'nextaltdlay', '0', 'boolean',NULL,null);");

                    arg0.execSQL("CREATE TABLE utilparam (\n" +
                            "  UTL_ID integer ,\n" +
                            "  PRD_CODE varchar(20),\n" +
                            "  PPG_CODE varchar(45),\n" +
                            "  PRD_VALEUR varchar(45)\n" +
                            ") ");
                    break;

                // The cross join of UTILISATEUR and paramdefault gives each profile one row per
                // default. Example: 2 profiles and the 19 default rows seeded by case 39 give 38
                // rows.
                case 40 :
                    arg0.execSQL("INSERT INTO utilparam (UTL_ID , PRD_CODE, PPG_CODE, PRD_VALEUR)\n" +
                            "select u.UTL_ID , PRD_CODE, PPG_CODE, PRD_VALEUR\n" +
                            "from utilisateur as u , paramdefault as pd");
                    // For each row, the correlated subquery replaces the copied default with the
                    // value from the profile's own UTILISATEUR column, for the listed codes. That
                    // keeps settings chosen before the settings tables existed. Codes not listed
                    // keep their default through the ELSE branch. Example: a profile with
                    // UTL_SONACTIF 0 ends with a SONACTIF row holding that 0 instead of the
                    // default '1'.
                    arg0.execSQL("UPDATE utilparam set PRD_VALEUR = ( select case when utilparam.PRD_CODE = 'AFFALERT'  then cast(UTILISATEUR.UTL_SYNOPTEAFFALERT as string)\n" +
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
                            "where utilparam.utl_id = UTILISATEUR.utl_id) ");
                    break;
                // Sets every group's panel state to 1.
                case 41:
                    arg0.execSQL("UPDATE paramgroup set PPG_PANELETAT = 1;");
                    break;
                // INSERT ... SELECT ... WHERE NOT EXISTS adds the row only when it is missing. The
                // step therefore also works on files where case 39 already created 'FACE'.
                case 42:
                    arg0.execSQL("INSERT INTO paramgroup \n" +
                            "select 'FACE',6,'Visuel',1,NULL\n" +
                            "WHERE NOT EXISTS (select 1\n" +
                            "\t\t\t\t from paramgroup\n" +
                            "\t\t\t\t where PPG_CODE = 'FACE')");
                    // Moves AFFALERT's default from DEF into the FACE group.
                    arg0.execSQL("UPDATE paramdefault set PPG_CODE = 'FACE' WHERE PPG_CODE = 'DEF' AND PRD_CODE = 'AFFALERT'");
                    break;
                // Keeps utilparam in step with case 42. ChargerParamsDuProfil joins on both
                // PRD_CODE and PPG_CODE, so an override still filed under 'DEF' would stop
                // matching and the default would show instead.
                case 43:
                    arg0.execSQL("UPDATE utilparam set PPG_CODE = 'FACE' WHERE PPG_CODE = 'DEF' AND PRD_CODE = 'AFFALERT'");
                    break;
                // Adds the TIMERTRIGO default if it is missing, then gives each profile that lacks
                // one its own row with the same value, '1'.
                case 44:
                    arg0.execSQL("INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD ) \n" +
                            "SELECT 'TIMERTRIGO', 'TIMER', 'sensdecompte', '1', 'boolean', null\n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM paramdefault\n" +
                            "\t\t\t\t  where PPG_CODE = 'TIMER'\n" +
                            "\t\t\t\t  and   PRD_CODE = 'TIMERTRIGO')");

                    // The NOT EXISTS subquery is correlated on UTL_ID, so only profiles without
                    // the row get one, and running the statement again inserts nothing.
                    arg0.execSQL("INSERT INTO utilparam \n" +
                            "SELECT UTL_ID, 'TIMERTRIGO', 'TIMER', '1' \n" +
                            "FROM UTILISATEUR \n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM utilparam\n" +
                            "\t\t\t\t  where UTILISATEUR.UTL_ID = utilparam.UTL_ID \n" +
                            "\t\t\t\t  and   utilparam.PPG_CODE = 'TIMER'\n" +
                            "\t\t\t\t  and   utilparam.PRD_CODE = 'TIMERTRIGO')");
                    break;
                // Same pattern for the SEQUENCE group and its SEQQRCODE default. The per-profile
                // rows follow in case 46.
                case 45:
                    arg0.execSQL("INSERT INTO paramgroup \n" +
                            "select 'SEQUENCE', '7', 'Sequence', '1', NULL\n" +
                            "WHERE NOT EXISTS (select 1\n" +
                            "\t\t\t\t from paramgroup\n" +
                            "\t\t\t\t where PPG_CODE = 'SEQUENCE')");

                    arg0.execSQL("INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD ) \n" +
                            "SELECT 'SEQQRCODE', 'SEQUENCE', 'SeqQrCode', '0', 'boolean', null\n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM paramdefault\n" +
                            "\t\t\t\t  where PPG_CODE = 'SEQUENCE'\n" +
                            "\t\t\t\t  and   PRD_CODE = 'SEQQRCODE')");
                    break;
                case 46:
                    // Gives each profile without one its own SEQQRCODE row with '0', matching the
                    // default.
                    arg0.execSQL("INSERT INTO utilparam \n" +
                            "SELECT UTL_ID, 'SEQQRCODE', 'SEQUENCE', '0' \n" +
                            "FROM UTILISATEUR \n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM utilparam\n" +
                            "\t\t\t\t  where UTILISATEUR.UTL_ID = utilparam.UTL_ID \n" +
                            "\t\t\t\t  and   utilparam.PPG_CODE = 'SEQUENCE'\n" +
                            "\t\t\t\t  and   utilparam.PRD_CODE = 'SEQQRCODE')");
                    break;
                // Adds a version column to history rows and fills it with the version of the
                // profile matched through UTL_GUID. Rows with no matching profile get null.
                case 47:
                    arg0.execSQL("ALTER TABLE HISTOALERTE ADD COLUMN HAL_VER INT;");
                    arg0.execSQL("UPDATE HISTOALERTE set HAL_VER = (select UTL_VER from UTILISATEUR WHERE HISTOALERTE.UTL_GUID = UTILISATEUR.UTL_GUID) ");
                    break;

                // Version 48 brings no schema change.
                case 48:
                    break;
                // Same table that onCreate creates.
                case 49:
                    arg0.execSQL("CREATE TABLE alerte_occurence_personalisee (" +
                            "AOP_ID INTEGER PRIMARY KEY  AUTOINCREMENT," +
                            "UTL_ID INTEGER," +
                            "SEQ_ID INTEGER," +
                            "ALT_ID INTEGER," +
                            "UTL_GUID VARCHAR(100)," +
                            "SEQ_GUID VARCHAR(100)," +
                            "ALT_GUID VARCHAR(100)," +
                            "AOP_ACTIF INT NOT NULL," +
                            "AOP_DATEORI DATETIME NOT NULL," +
                            "    AOP_DATE DATETIME NULL," +
                            " AOP_VER INT(11) NOT NULL)");
                    break;

                // The empty catch lets this step continue when the ALTER fails. That happens on
                // files whose paramdefault came from case 39, which already includes PRD_NOORD, so
                // the inserts below still run.
                case 50:
                    try {
                        arg0.execSQL("ALTER TABLE paramdefault ADD COLUMN PRD_NOORD INT;");
                    } catch (Exception ex){}

                    // Positions 3 and 4 place the two sound settings after COULEUR and TIMERTRIGO,
                    // which case 51 numbers 1 and 2.
                    arg0.execSQL("INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD,PRD_NOORD)\n" +
                            "SELECT 'ACCES_SON', 'TIMER', 'accesson', '0', 'boolean', null,3\n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM paramdefault\n" +
                            "\t\t\t\t  where PPG_CODE = 'TIMER'\n" +
                            "\t\t\t\t  and   PRD_CODE = 'ACCES_SON')");

                    arg0.execSQL("INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD,PRD_NOORD) \n" +
                            "SELECT 'FIN_SON', 'TIMER', 'finson', '1', 'boolean', null,4\n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM paramdefault\n" +
                            "\t\t\t\t  where PPG_CODE = 'TIMER'\n" +
                            "\t\t\t\t  and   PRD_CODE = 'FIN_SON')");
                    break;
                // After cases 50 and 51, the TIMER group orders as COULEUR 1, TIMERTRIGO 2,
                // ACCES_SON 3, FIN_SON 4, the same positions onCreate seeds.
                case 51:
                    arg0.execSQL("UPDATE paramdefault set PRD_NOORD = 1 WHERE PPG_CODE = 'TIMER' AND PRD_CODE = 'COULEUR'");
                    arg0.execSQL("UPDATE paramdefault set PRD_NOORD = 2 WHERE PPG_CODE = 'TIMER' AND PRD_CODE = 'TIMERTRIGO'");
                    break;
                // Adds the SPEECH default, the SYNTHVOC group and a per-profile SPEECH row. Each
                // of the three inserts is guarded by NOT EXISTS.
                case 52:
                    arg0.execSQL("INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD,PRD_NOORD) \n" +
                           "SELECT 'SPEECH', 'SYNTHVOC', 'speech', '0', 'boolean', null,null\n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM paramdefault\n" +
                            "\t\t\t\t  where PPG_CODE = 'SYNTHVOC'\n" +
                            "\t\t\t\t  and   PRD_CODE = 'SPEECH')");

                    arg0.execSQL("INSERT INTO paramgroup \n" +
                            "select 'SYNTHVOC', '8', 'SynthVoc', '1', NULL\n" +
                            "WHERE NOT EXISTS (select 1\n" +
                            "\t\t\t\t from paramgroup\n" +
                            "\t\t\t\t where PPG_CODE = 'SYNTHVOC')");

                    arg0.execSQL("INSERT INTO utilparam \n" +
                            "SELECT UTL_ID, 'SPEECH', 'SYNTHVOC', '0' \n" +
                            "FROM UTILISATEUR \n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM utilparam\n" +
                            "\t\t\t\t  where UTILISATEUR.UTL_ID = utilparam.UTL_ID \n" +
                            "\t\t\t\t  and   utilparam.PPG_CODE = 'SYNTHVOC'\n" +
                            "\t\t\t\t  and   utilparam.PRD_CODE = 'SPEECH')");
                    break;
                // Same guarded pattern for NEXTALTDLAY in the FACE group, default '0', first in
                // paramdefault and then per profile.
                case 53 :
                    arg0.execSQL("INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD,PRD_NOORD) \n" +
                            "SELECT 'NEXTALTDLAY', 'FACE', 'nextaltdlay', '0', 'boolean', null,null\n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM paramdefault\n" +
                            "\t\t\t\t  where PPG_CODE = 'FACE'\n" +
                            "\t\t\t\t  and   PRD_CODE = 'NEXTALTDLAY')");

                    arg0.execSQL("INSERT INTO utilparam \n" +
                            "SELECT UTL_ID, 'NEXTALTDLAY', 'FACE', '0' \n" +
                            "FROM UTILISATEUR \n" +
                            "WHERE NOT EXISTS (SELECT 1\n" +
                            "\t\t\t\t  FROM utilparam\n" +
                            "\t\t\t\t  where UTILISATEUR.UTL_ID = utilparam.UTL_ID \n" +
                            "\t\t\t\t  and   utilparam.PPG_CODE = 'FACE'\n" +
                            "\t\t\t\t  and   utilparam.PRD_CODE = 'NEXTALTDLAY')");
                    break;
                // Existing sequences are set visible with 1.
                case 54 :
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"SEQ_VISIBLEUSR\" INTEGER");
                    arg0.execSQL("UPDATE EVTTYPE SET SEQ_VISIBLEUSR=1");
                    break;
                // Sets the label of the SPEECH setting to 'speech'.
                case 55 :
                    arg0.execSQL("UPDATE paramdefault set PRD_LIBELLE = 'speech' where PPG_CODE = 'SYNTHVOC' and   PRD_CODE = 'SPEECH'");
                    break;
                case 56 :
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"SEQ_CATEGORIE\" STRING");
                    break;
                // Existing sequences get 0 for automatic transition.
                case 57 :
                    arg0.execSQL("ALTER TABLE \"main\".\"EVTTYPE\" ADD COLUMN \"SEQ_TRANSAUTO\" INTEGER");
                    arg0.execSQL("UPDATE EVTTYPE SET SEQ_TRANSAUTO=0");
                    break;
                // Existing profiles get an empty text instead of null.
                case 58 :
                    arg0.execSQL("ALTER TABLE \"main\".\"UTILISATEUR\" ADD COLUMN \"UTL_INFOALERT\"    TEXT");
                    arg0.execSQL("UPDATE UTILISATEUR SET UTL_INFOALERT = ''");
                    break;

            }
        }
    }

    /**
     * Each accessor returns the helper object built with this instance, so every call returns the
     * same object.
     */
    public TableAlerte getTableAlerte() { return tableAlerte; }
    public TableSequence getTableSequence(){ return tableSequence;}
    public TableEtape getTableEtape() { return tableEtape; }
    public TableUtilparam getTableUtilparam() { return tableUtilparam; }
    public TableAppInfo getTableAppInfo() { return tableAppInfo; }
    public TableUtilisateur getTableUtilisateur() { return tableUtilisateur; }
    public TableHistoAlerte getTableHistoAlerte() { return tableHistoAlerte; }
    public TableAOP getTableAOP() { return tableAOP;}

    /**
     * Loads every sequence of the profile, with its steps, keyed by the decimal text of the
     * sequence code. A null profile gives null; a profile without sequences gives an empty map. A
     * sequence for which RecalculerMD5Img or RecalculerMD5Son returns true is saved again through
     * Sequence.Enregistrer while loading.
     */
    public HashMap<String, Sequence> ChargerSequences(Profil user) throws Exception {
        HashMap<String, Sequence> sequencesDuProfil = new HashMap<>();
        if (user == null)
            return null;
        // try-with-resources closes the cursor even if loading a sequence or its steps throws.
        try (Cursor curChercherSequencesUser = tableSequence.fetchByAllByProfilId(user.getID())) {

            if (curChercherSequencesUser.moveToFirst()) {
                while (!curChercherSequencesUser.isAfterLast()) {
                    Sequence seq = tableSequence.fromCursor(curChercherSequencesUser);
                    // The key is Integer.toString(code), for example "12" for code 12.
                    // chargerPlanningAlerte looks sequences up with the EVT_ID column read as a
                    // string, which gives the same text.
                    sequencesDuProfil.put(Integer.toString(seq.get_Code()), seq);

                    // Java's || stops at the first true, so when RecalculerMD5Img returns true,
                    // RecalculerMD5Son is not called in this pass.
                    if (seq.RecalculerMD5Img() || seq.RecalculerMD5Son())
                        Sequence.Enregistrer(this,user, seq);
                    // Read Etapes
                    try (Cursor curChercherLesEtapesDeSequence = tableEtape.fetchAllBySequenceId(seq.get_Code())) {
                        // For a sequence with no steps, setEtapes is not called.
                        if (curChercherLesEtapesDeSequence.moveToFirst()) {
                            List<Etape> listEtape = new ArrayList<>();

                            while (!curChercherLesEtapesDeSequence.isAfterLast()) {

                                listEtape.add(tableEtape.fromCursor(curChercherLesEtapesDeSequence));
                                curChercherLesEtapesDeSequence.moveToNext();
                            }
                            // Sorts steps by EVS_NOORD ascending. For positions such as 0, 1, 2
                            // the difference has the sign the sort needs.
                            Collections.sort(listEtape, (etape1, etape2) -> (etape1.get_Noord() - etape2.get_Noord()));
                            seq.setEtapes(listEtape);
                        }
                    }
                    curChercherSequencesUser.moveToNext();
                }
            }
        }
        return sequencesDuProfil;
    }

    /**
     * Builds the alert list of one profile, keeping alerts whose sequence belongs to UTL_ID.
     * Returns null, not an empty list, when there are none. Date parse errors and exceptions from
     * AOP.getList propagate to the caller.
     */
    public List<Alerte> chargerPlanningAlerte(HashMap<String, Sequence> mesSequences, int UTL_ID) throws Exception{
        List<Alerte> alertList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        // The filter is on T.UTL_ID, the sequence's owner, not on E.UTL_ID. Only EVT_MESSAGE is
        // taken from EVTTYPE, so names such as EVT_ID and UTL_ID appear once in the cursor.
        String SelectAlert = "SELECT E.*, T.EVT_MESSAGE FROM EVENEMENT  E INNER JOIN EVTTYPE T ON E.EVT_ID = T.EVT_ID WHERE T.UTL_ID = " +
                Integer.toString(UTL_ID) + ";";

        Cursor curAlerte = db.rawQuery(SelectAlert, null);

        if(curAlerte.moveToFirst()){
            // One builder serves every row. Each turn sets every field it uses, including both
            // branches of the null checks below, so values from the previous row are overwritten.
            AlerteBuilder alerteBuilder = new AlerteBuilder();

            // Same pattern EnregistrerAlerte writes with, so stored dates round-trip to the
            // minute.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

            // Column positions are looked up once, before the loop, and reused for every row.
            int iEVE_ID = curAlerte.getColumnIndex("EVE_ID");
            int iEVE_DTDEBUT = curAlerte.getColumnIndex("EVE_DTDEBUT");
            int iEVT_ID = curAlerte.getColumnIndex("EVT_ID");
            int iEVE_VALABLELUNDI = curAlerte.getColumnIndex("EVE_VALABLELUNDI");
            int iEVE_VALABLEMARDI = curAlerte.getColumnIndex("EVE_VALABLEMARDI");
            int iEVE_VALABLEMERCREDI = curAlerte.getColumnIndex("EVE_VALABLEMERCREDI");
            int iEVE_VALABLEJEUDI = curAlerte.getColumnIndex("EVE_VALABLEJEUDI");
            int iEVE_VALABLEVENDREDI = curAlerte.getColumnIndex("EVE_VALABLEVENDREDI");
            int iEVE_VALABLESAMEDI = curAlerte.getColumnIndex("EVE_VALABLESAMEDI");
            int iEVE_VALABLEDIMANCHE = curAlerte.getColumnIndex("EVE_VALABLEDIMANCHE");
            int iEVE_ACTIF = curAlerte.getColumnIndex("EVE_ACTIF");
            int iEVE_MESSAGE =curAlerte.getColumnIndex("EVE_MESSAGE");
            int iEVT_MESSAGE =curAlerte.getColumnIndex("EVT_MESSAGE");
            int iEVE_SYNOPTE = curAlerte.getColumnIndex("EVE_SYNOPTE");
            int iEVE_DELAIM = curAlerte.getColumnIndex("EVE_DELAI");
            int iEVE_VER = curAlerte.getColumnIndex("EVE_VER");
            int iEVE_GUID = curAlerte.getColumnIndex("EVE_GUID");
            int iALT_TYPOCC = curAlerte.getColumnIndex("ALT_TYPOCC");
            int iALT_JOURDT = curAlerte.getColumnIndex("ALT_JOURDT");
            int iALT_JOURDELAI = curAlerte.getColumnIndex("ALT_JOURDELAI");
            int iALT_SON = curAlerte.getColumnIndex("ALT_SON");
            int iALT_SemaineType = curAlerte.getColumnIndex("ALT_SemaineType");

            while (!curAlerte.isAfterLast()){
                alerteBuilder.id(curAlerte.getInt(iEVE_ID));
                alerteBuilder.debut(sdf.parse(curAlerte.getString(iEVE_DTDEBUT)).getTime());
                // Looks the sequence up by the EVT_ID text; a code missing from the map gives
                // null.
                alerteBuilder.sequence(mesSequences.get(curAlerte.getString(iEVT_ID)));
                alerteBuilder.ValableLundi(curAlerte.getInt(iEVE_VALABLELUNDI) == 1);
                alerteBuilder.ValableMardi(curAlerte.getInt(iEVE_VALABLEMARDI) == 1);
                alerteBuilder.ValableMercredi(curAlerte.getInt(iEVE_VALABLEMERCREDI) == 1);
                alerteBuilder.ValableJeudi(curAlerte.getInt(iEVE_VALABLEJEUDI) == 1);
                alerteBuilder.ValableVendredi(curAlerte.getInt(iEVE_VALABLEVENDREDI) == 1);
                alerteBuilder.ValableSamedi(curAlerte.getInt(iEVE_VALABLESAMEDI) == 1);
                alerteBuilder.ValableDimanche(curAlerte.getInt(iEVE_VALABLEDIMANCHE) == 1);
                alerteBuilder.Actif(curAlerte.getInt(iEVE_ACTIF) == 1);
                alerteBuilder.PresenceDansSynopte(curAlerte.getInt(iEVE_SYNOPTE) == 1);
                alerteBuilder.Delai(curAlerte.getInt(iEVE_DELAIM));
                alerteBuilder.version(curAlerte.getInt(iEVE_VER));
                alerteBuilder.Guid(curAlerte.getString(iEVE_GUID));
                alerteBuilder.SonActif((curAlerte.getInt(iALT_SON) == 1));
                alerteBuilder.typeOccurence(curAlerte.getString(iALT_TYPOCC));
                // A null fixed date becomes 0 ms, and just below a null fixed delay becomes 0.
                if(!curAlerte.isNull(iALT_JOURDT))
                    alerteBuilder.dateFixe(sdf.parse(curAlerte.getString(iALT_JOURDT)).getTime());
                else
                    alerteBuilder.dateFixe(0L);
                if(!curAlerte.isNull(iALT_JOURDELAI)) {
                    alerteBuilder.delaiFixe(curAlerte.getInt(iALT_JOURDELAI));
                }
                else {
                    alerteBuilder.delaiFixe(0);
                }
                // The alert's own message takes precedence; when it is null, the sequence's
                // message is used.
                if(curAlerte.isNull(iEVE_MESSAGE)) {
                    alerteBuilder.Message(curAlerte.getString(iEVT_MESSAGE));
                }
                else {
                    alerteBuilder.Message(curAlerte.getString(iEVE_MESSAGE));
                }

                alerteBuilder.SemaineType(curAlerte.getInt(iALT_SemaineType));

                Alerte uneAlerte = alerteBuilder.construire();

                // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent,
                // whereas getColumnIndex returns -1.
                int UTL_ID2 = curAlerte.getColumnIndexOrThrow("UTL_ID");
                int UTL_GUID2 = curAlerte.getColumnIndexOrThrow("UTL_GUID");
                int EVT_ID2 = curAlerte.getColumnIndexOrThrow("EVT_ID");
                int EVT_GUID2 = curAlerte.getColumnIndexOrThrow("EVT_GUID");

                // The profile and sequence ids are set only when not null. The UUIDs are set as
                // read, so they may be null.
                if(!curAlerte.isNull(UTL_ID2))
                    uneAlerte.setProfilId(curAlerte.getInt(UTL_ID2));
                uneAlerte.setProfilUUID(curAlerte.getString(UTL_GUID2));
                if(!curAlerte.isNull(EVT_ID2))
                    uneAlerte.setSequenceId(curAlerte.getInt(EVT_ID2));
                uneAlerte.setSequenceUUID(curAlerte.getString(EVT_GUID2));

                // Loads this alert's custom occurrence dates with the ids set just above, one
                // query per alert.
                uneAlerte.setAOPs(AOP.getList(this,uneAlerte.getProfilId(),uneAlerte.getSequenceId(),uneAlerte.getId()));

                alertList.add(uneAlerte);
                curAlerte.moveToNext();
            }

            curAlerte.close();
        }
        else{
            curAlerte.close();
            return null;
        }
        return alertList;
    }

    /**
     * Deletes the alert row by EVE_ID only. Returns false only when execSQL throws, so an id with
     * no matching row still gives true.
     */
    public boolean SupprimerAlerte(Alerte uneAlerte){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean success = false;

        try{
            db.execSQL("DELETE FROM EVENEMENT WHERE EVE_ID = " + uneAlerte.getId());
            success = true;
        }
        catch (Exception e){

        }

        return success;
    }

    /**
     * Saves one alert. A null id inserts a new row under MAX(EVE_ID)+1 and stores that id in the
     * object; otherwise the row with that id is updated. Any exception, such as one from a null
     * date or sequence on the object, is caught and returned as false.
     */
    public boolean EnregistrerAlerte(Alerte uneAlerte, Profil user){

        SQLiteDatabase db = this.getWritableDatabase();
        boolean success = false;
        int IDMax;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");


        try{
            if(uneAlerte.getId() != null){
                // The update rewrites schedule, flags, message and version, but not UTL_ID or the
                // GUID columns, which keep their inserted values. Quotes in the message are
                // doubled because the text is concatenated into the SQL.
                db.execSQL("UPDATE EVENEMENT set " +
                        "     EVE_DTDEBUT = '" + sdf.format(uneAlerte.getDebut().getTimeInMillis()) + "', " +
                        "     EVE_FREQUENCEVALEUR    = 1, " +
                        "     EVE_FREQUENCEUNITE     = 'DAYS', " +
                        "     EVT_ID                 = " + Integer.toString(uneAlerte.getSequence().get_Code()) + ", " +
                        "     EVE_VALABLELUNDI       = " + Singleton.iif(uneAlerte.is_EstActifLundi(), "1", "0") + ", " +
                        "     EVE_VALABLEMARDI       = " + Singleton.iif(uneAlerte.is_EstActifMardi(), "1", "0") + ", " +
                        "     EVE_VALABLEMERCREDI    = " + Singleton.iif(uneAlerte.is_EstActifMercredi(), "1", "0") + ", " +
                        "     EVE_VALABLEJEUDI       = " + Singleton.iif(uneAlerte.is_EstActifJeudi(), "1", "0") + ", " +
                        "     EVE_VALABLEVENDREDI    = " + Singleton.iif(uneAlerte.is_EstActifVendredi(), "1", "0") + ", " +
                        "     EVE_VALABLESAMEDI      = " + Singleton.iif(uneAlerte.is_EstActifSamedi(), "1", "0") + ", " +
                        "     EVE_VALABLEDIMANCHE    = " + Singleton.iif(uneAlerte.is_EstActifDimanche(), "1", "0") + ", " +
                        "     EVE_ACTIF              = " + Singleton.iif(uneAlerte.is_EstActif(), "1", "0") + ", " +
                        "     EVE_SYNOPTE            = " + Singleton.iif(uneAlerte.getPresence24(), "1", "0") + ", " +
                        "     ALT_SON                = " + Singleton.iif(uneAlerte.isSonActif(), "1", "0") + ", " +
                        "     EVE_DELAI              = " + Integer.toString(uneAlerte.getDelai()) + ", " +
                        "     EVE_MESSAGE            = '" + uneAlerte.getMessage().replace("'", "''") + "', " +
                        "     EVE_VER                =  " + uneAlerte.getVersion() + ", " +
                        "     ALT_TYPOCC             = '" + uneAlerte.getTypeOccurence() + "', " +
                        "     ALT_JOURDT = '" + sdf.format(uneAlerte.getDateJourFixe().getTimeInMillis()) + "', " +
                        "     ALT_JOURDELAI = " + Integer.toString(uneAlerte.getDelaiJourFixe()) + ", " +
                        "     ALT_SemaineType = " + Integer.toString(uneAlerte.getTypeSemaine())  +
                        " WHERE EVE_ID = " + uneAlerte.getId().toString());
            }
            else{

                // ifnull covers an empty table. Example: with no alert, MAX is null and null+1 is
                // null, so the new id is 0; with a largest id of 7 the new id is 8.
                String SelectIDMax = "SELECT ifnull(Max(EVE_ID)+1,0) as IDMax FROM EVENEMENT";
                Cursor curSelectDernierIDMax = db.rawQuery(SelectIDMax, null);
                int iIDMax = curSelectDernierIDMax.getColumnIndex("IDMax");
                // An aggregate query returns exactly one row, so this branch runs unless the query
                // itself fails.
                if (curSelectDernierIDMax.moveToFirst()) {
                    IDMax = curSelectDernierIDMax.getInt(iIDMax);

                    // 26 placeholders, bound in the order of the column list; booleans go in as 1
                    // or 0 through Singleton.iif. The column list and the array must stay aligned.
                    db.execSQL("INSERT INTO EVENEMENT (EVE_ID, UTL_ID,  EVE_DTDEBUT, EVE_FREQUENCEVALEUR, EVE_FREQUENCEUNITE, EVT_ID, " +
                                    "EVE_VALABLELUNDI, EVE_VALABLEMARDI, EVE_VALABLEMERCREDI, EVE_VALABLEJEUDI, EVE_VALABLEVENDREDI, " +
                                    "EVE_VALABLESAMEDI, EVE_VALABLEDIMANCHE, EVE_ACTIF, ALT_SON, EVE_SYNOPTE, EVE_DELAI," +
                                    "EVE_MESSAGE, EVE_VER, EVE_GUID, EVT_GUID, UTL_GUID, ALT_TYPOCC," +
                                    "ALT_JOURDT, ALT_JOURDELAI, ALT_SemaineType)" +
                                    "VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?, ? )" ,

                            new Object[]{  IDMax,
                                    user.getID(),
                                    sdf.format(uneAlerte.getDebut().getTimeInMillis()),
                                    1,
                                    "DAYS",
                                    uneAlerte.getSequence().get_Code(),
                                    Singleton.iif(uneAlerte.is_EstActifLundi(),1,0),
                                    Singleton.iif(uneAlerte.is_EstActifMardi(),1,0),
                                    Singleton.iif(uneAlerte.is_EstActifMercredi(),1,0),
                                    Singleton.iif(uneAlerte.is_EstActifJeudi(),1,0),
                                    Singleton.iif(uneAlerte.is_EstActifVendredi(),1,0),
                                    Singleton.iif(uneAlerte.is_EstActifSamedi(),1,0),
                                    Singleton.iif(uneAlerte.is_EstActifDimanche(),1,0),
                                    Singleton.iif(uneAlerte.is_EstActif(),1,0),
                                    Singleton.iif(uneAlerte.isSonActif(),1,0),
                                    Singleton.iif(uneAlerte.getPresence24(),1,0),
                                    uneAlerte.getDelai(),
                                    uneAlerte.getMessage(),
                                    uneAlerte.getVersion(),
                                    uneAlerte.Guid(),
                                    uneAlerte.getSequence().Guid(),
                                    user.Guid(),
                                    uneAlerte.getTypeOccurence(),
                                    sdf.format(uneAlerte.getDateJourFixe().getTimeInMillis()),
                                    uneAlerte.getDelaiJourFixe(),
                                    uneAlerte.getTypeSemaine()
                                    });
                    // Storing the id makes a later call with the same object update this row
                    // instead of inserting a second one.
                    uneAlerte.setId(IDMax);
                }
                curSelectDernierIDMax.close();
            }
            success = true;

        }
        catch (Exception e){
            success = false;
        }

        return success;
    }

    /**
     * Returns true when at least one alert points to the given sequence code.
     */
    public boolean EstRattacheAUnEvenement(int iEVT_ID){
        boolean success = true;
        String SelectEvenement = "SELECT 1 FROM EVENEMENT WHERE EVT_ID = " + Integer.toString(iEVT_ID) + ";";


        Cursor curSelectEvenement = this.getWritableDatabase().rawQuery(SelectEvenement, null);

        if(curSelectEvenement.getCount() > 0){
            success = true;
        }
        else {
            success = false;
        }

        curSelectEvenement.close();

        return success;
    }

    /**
     * The WHERE also matches the old position, so nothing changes if the step is no longer there.
     * That case still returns true, because only an exception gives false.
     */
    public boolean PictoModifierPosition(int iEVT_ID, int iEVS_ID, int iEVS_NOORD, int iOldNoord, int version){
        boolean success = true;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.execSQL("UPDATE EVTSEQ SET EVS_NOORD = ?, EVS_VER = ? WHERE EVS_ID   = ? AND   EVT_ID   = ? AND   EVS_NOORD= ? ",
                    new Object[]{iEVS_NOORD, version , iEVS_ID, iEVT_ID, iOldNoord});
        }
        catch (Exception e){
            e.printStackTrace();
            success = false;
        }


        return success;
    }

    /**
     * Values are bound as parameters. Returns false only on an exception; matching no row still
     * gives true.
     */
    public boolean PictoEnregistrerImage(int iEVT_ID, int iEVS_ID, String cheminImage, String MD5Image, Integer version){
        boolean success = true;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String EnregistrerImage = "UPDATE EVTSEQ SET   " +
                                      "EVS_PATHIMG = ?, " +
                                      "EVS_IMGMD5 = ?, " +
                                      "EVS_VER = ? WHERE EVS_ID = ? AND   EVT_ID = ?";


            db.execSQL(EnregistrerImage, new Object[]{cheminImage, MD5Image, version , iEVS_ID, iEVT_ID } );
        }
        catch (Exception e){
            success = false;
        }

        return success;
    }

    /**
     * A null sound path is stored as an empty string. Single quotes in the path are doubled
     * because the value is concatenated into the SQL text.
     */
    public boolean PictoEnregistrerSon(int iEVT_ID, int iEVS_ID, String cheminSon, String md5Son, int version){
        boolean success = false;

        try {
        if (cheminSon == null) {
            cheminSon = "";
        }
        String EnregistrerSon = "UPDATE EVTSEQ " +
                                "SET EVS_SON='" + cheminSon.replace("'", "''") + "', "+
                                    "EVS_SONMD5 ='" + md5Son + "', " +
                                    "EVS_VER = " +  Integer.toString(version) +
                               " WHERE EVS_ID = " +  Integer.toString(iEVS_ID) +
                                " AND   EVT_ID = " +  Integer.toString(iEVT_ID);
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(EnregistrerSon);
            success = true;
        }
        catch (Exception e){

        }

        return success;
    }

    /**
     * Sets the step's duration and version; false only when an exception is thrown.
     */
    public boolean PictoEnregistrerDuree(int iEVT_ID, int iEVS_ID, int duree, int version){
        boolean success = false;

        try {
            String EnregistrerDuree = "UPDATE EVTSEQ " +
                    "SET EVS_DUREE= " + Integer.toString(duree) + ", "+
                    "EVS_VER = " +  Integer.toString(version) +
                    " WHERE EVS_ID = " +  Integer.toString(iEVS_ID) +
                    " AND   EVT_ID = " +  Integer.toString(iEVT_ID);
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(EnregistrerDuree);
            success = true;
        }
        catch (Exception e){

        }

        return success;
    }

    /**
     * A null infoComp throws at replace, and the catch turns that into false.
     */
    public boolean PictoEnregistrerInfoComplementaire(int iEVT_ID, int iEVS_ID, String infoComp, int version){
        boolean success = false;

        try {
            String EnregistrerInfo = "UPDATE EVTSEQ " +
                    "SET EVS_TXT='" + infoComp.replace("'", "''") + "', "+
                    "EVS_VER = " +  Integer.toString(version) +
                    " WHERE EVS_ID = " +  Integer.toString(iEVS_ID) +
                    " AND   EVT_ID = " +  Integer.toString(iEVT_ID);
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(EnregistrerInfo);
            success = true;
        }
        catch (Exception e){

        }

        return success;
    }

    /**
     * Deletes the step at one position, then moves every later step up one place so positions stay
     * contiguous. Example: positions 0,1,2,3 minus 1 leave 0,2,3, which the update turns into
     * 0,1,2. The two statements run separately, so a failure in the second leaves the gap.
     */
    public boolean PictoSupprimer(int iEVT_ID, int iEVS_NOORD){
        boolean success = true;
        try {
            String DeletePicto = "DELETE FROM EVTSEQ WHERE EVT_ID = " +  Integer.toString(iEVT_ID) + " AND   EVS_NOORD="+ Integer.toString(iEVS_NOORD);
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(DeletePicto );

            String UpdateNoord = "UPDATE EVTSEQ " +
                    "SET EVS_NOORD = EVS_NOORD -1 " +
                    " WHERE EVT_ID = " +  Integer.toString(iEVT_ID) +
                    " AND   EVS_NOORD > " + Integer.toString(iEVS_NOORD);

            db.execSQL(UpdateNoord );
        }
        catch (Exception e){
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Returns true when a sequence with this EVT_ID exists.
     */
    public boolean TypeEvtCodeExistant(int iEVT_CODE) {
        boolean success = true;
        String SelectTypeEVT = "SELECT 1 FROM EVTTYPE WHERE EVT_ID = " + Integer.toString(iEVT_CODE) + ";";

        Cursor curSelectTypeEVT = this.getWritableDatabase().rawQuery(SelectTypeEVT, null);

        if(curSelectTypeEVT.getCount() > 0){
            success = true;
        }
        else {
            success = false;
        }

        curSelectTypeEVT.close();

        return success;
    }

    /**
     * Deletes the sequence's steps, then the sequence, inside one transaction.
     * setTransactionSuccessful is called only when both deletes succeed; endTransaction then
     * commits, and otherwise rolls both back. Alerts that point at the sequence are not deleted
     * here.
     */
    public boolean TypeEvtSupprimer(Sequence uneSeq){
        boolean success = true;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        success = false;

        try {
            String DeleteEvtSeq = "DELETE FROM EVTSEQ WHERE EVT_ID = " + Integer.toString(uneSeq.get_Code()) + ";";
            db.execSQL(DeleteEvtSeq);
            try {
                String DeleteEvtType = "DELETE FROM EVTTYPE WHERE EVT_ID = " + Integer.toString(uneSeq.get_Code()) + ";";
                db.execSQL(DeleteEvtType);
                success = true;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }



        if(success)
            db.setTransactionSuccessful();

        db.endTransaction();
        return success;
    }

    /**
     * Inserts when the code is -1; otherwise updates the row matching both the profile and the
     * code. For an insert, the new code MAX(EVT_ID)+1 is stored in the sequence first, so one
     * parameter array serves both statements.
     */
    public boolean EnregistrerSequence(Profil user, Sequence uneSequence) {
        boolean success = false;
        String insertOrUpdate = "null";
        int iIDMax = 0;
        SQLiteDatabase db = this.getWritableDatabase();


        if(uneSequence.get_Code() == -1){
            // Example: a largest EVT_ID of 9 gives 10; an empty table gives 0.
            String SelectIDMax = "SELECT ifnull(Max(EVT_ID)+1,0) as IDMax  FROM EVTTYPE " ;
            // UTL_ID and EVT_ID come last, after the fourteen value columns, so their placeholders
            // line up with the UPDATE's two WHERE parameters.
            insertOrUpdate = "INSERT INTO EVTTYPE ( EVT_TITRE, EVT_MESSAGE," +
                    "EVT_PATHIMG, EVT_SON,EVT_LIEU, EVT_IMGMD5, EVT_SONMD5, EVT_VER, UTL_GUID, EVT_GUID, " +
                    " EVT_NFC, SEQ_VISIBLEUSR, SEQ_TRANSAUTO, SEQ_CATEGORIE, " +
                    " UTL_ID,  EVT_ID) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";


            Cursor curSelectDernierIDMax = db.rawQuery(SelectIDMax, null);
            int iIDMaxM = curSelectDernierIDMax.getColumnIndex("IDMax");
            if (curSelectDernierIDMax.moveToFirst()) {
                iIDMax = curSelectDernierIDMax.getInt(iIDMaxM);
                uneSequence.set_Code(iIDMax);
            }
            curSelectDernierIDMax.close();
        }
        else {
            // Because UTL_ID is part of the WHERE, the update changes nothing when the code
            // belongs to another profile.
            insertOrUpdate = "UPDATE EVTTYPE SET   " +
                    "EVT_TITRE = ?, " +
                    "EVT_MESSAGE    = ?, "+
                    "EVT_PATHIMG    = ?, "+
                    "EVT_SON        = ?, "+
                    "EVT_LIEU       = ?, "+
                    "EVT_IMGMD5     = ?, "+
                    "EVT_SONMD5     = ?, "+
                    "EVT_VER        = ?, "+
                    "UTL_GUID     = ?, "+
                    "EVT_GUID     = ?, "+
                    "EVT_NFC        = ?, "+
                    "SEQ_VISIBLEUSR = ?, "+
                    "SEQ_TRANSAUTO  = ?," +
                    "SEQ_CATEGORIE  = ? "+
                    "WHERE UTL_ID   = ? AND   EVT_ID   = ? ;";
        }

        try {
            // Both statements share this array order: fourteen values in SET order, then UTL_ID
            // and EVT_ID. Changing the column order of one statement means changing the other
            // statement and this array together.
            db.execSQL(insertOrUpdate,
                    new Object[]{uneSequence.get_Titre(),
                            uneSequence.get_Detail(),
                            uneSequence.getCheminImage(),
                            uneSequence.getCheminSon(),
                            uneSequence.getMsAdresseMac(),
                            uneSequence.getMD5img() ,
                            uneSequence.getMD5son() ,
                            uneSequence.getVersion(),
                            user.Guid(),
                            uneSequence.Guid(),
                            uneSequence.getNFC(),
                            (uneSequence.isVisiblePourUtilisateur())?1:0,
                            (uneSequence.isTransitionAuto()?1:0),
                            uneSequence.getCategorie(),
                            user.getID(),
                            uneSequence.get_Code()
                    });

            success = true;
        }
        catch (Exception e){
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Appends a step to a sequence. Both the next EVS_ID and the next position are counted within
     * that sequence. Returns the new Etape, or null on any failure.
     */
    public Etape PictoCreer(int iEVT_ID, String texte , String son, String cheminImage, int duree, int version, String GUID, String GUIDPICTO){
        int iEVS_ID;
        Etape etp = null;
        if(son == null)
            son = "";
        try {
            // Example: a sequence with steps 0 to 2 at positions 0 to 2 gets id 3 at position 3; a
            // sequence without steps gets id 0 at position 0.
            String SelectIDMax = "SELECT ifnull(Max(EVS_ID)+1,0) as IDMax,  ifnull(Max(EVS_NOORD)+1,0) as NOORDMax FROM EVTSEQ WHERE EVT_ID = " + Integer.toString((iEVT_ID));
            Cursor curSelectDernierIDMax = this.getWritableDatabase().rawQuery(SelectIDMax, null);

            int iIDMaxM = curSelectDernierIDMax.getColumnIndex("IDMax");
            int iNOORDMax = curSelectDernierIDMax.getColumnIndex("NOORDMax");

            if (curSelectDernierIDMax.moveToFirst()) {
                iEVS_ID = curSelectDernierIDMax.getInt(iIDMaxM);
                int iNoord = curSelectDernierIDMax.getInt(iNOORDMax);
                String InsertPicto = "INSERT INTO EVTSEQ ( EVS_ID, EVT_ID, EVS_NOORD, EVS_SON, EVS_DUREE, EVS_PATHIMG, EVS_VER, EVT_GUID, EVS_GUID,EVS_TXT,EVS_IMGMD5, EVS_SONMD5 )" +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?)";
                // MD5 values come from Singleton.getMD5EncryptedString applied to the image and
                // sound arguments. They are stored in the row and put into the returned Etape.
                String MD5img = Singleton.getMD5EncryptedString(cheminImage);
                String MD5Son = Singleton.getMD5EncryptedString(son);
                getWritableDatabase().execSQL(InsertPicto
                        , new Object[]{  iEVS_ID,
                                iEVT_ID,
                                iNoord, son.replace("'", "''"),
                                duree,
                                cheminImage,
                                version,
                                GUID,
                                GUIDPICTO,
                                texte , MD5img , MD5Son});
                // The returned step carries the son argument and GUIDPICTO as its own GUID. GUID
                // fills the row's EVT_GUID, the link to the parent sequence.
                etp = new Etape(iEVS_ID, iNoord, texte, son, cheminImage, duree, MD5img, MD5Son, version, GUIDPICTO);
            }
            curSelectDernierIDMax.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }


        return etp;
    }


    /**
     * Fills an existing Profil from its UTILISATEUR row and attaches its settings; if no row
     * matches, the object is left unchanged. A null slot column gives a null Calendar. All ten
     * parses share one try, so one bad value stops the rest: later slots keep the current time
     * from Calendar.getInstance, and the exception is only printed.
     */
    public void ChargerProfil(Profil profil){
        // Je charge le profil choisi
        String SelectProfil = "SELECT * FROM UTILISATEUR WHERE UTL_ID = "+ Integer.toString(profil.getID());

        // try-with-resources closes the cursor on every exit path.
        try (Cursor curProfil = this.getWritableDatabase().rawQuery(SelectProfil, null)) {

            //Et si le profil existe
            if (curProfil.moveToFirst()) {
                //Et tant que je suis sur des profils
                while (!curProfil.isAfterLast()) {

                    // Chargement des horaires
                    Calendar cMATINDEBUT = Calendar.getInstance();
                    Calendar cMATINFIN = Calendar.getInstance();
                    Calendar cMIDIDEBUT = Calendar.getInstance();
                    Calendar cMIDIFIN = Calendar.getInstance();
                    Calendar cAPRESMIDIDEBUT = Calendar.getInstance();
                    Calendar cAPRESMIDIFIN = Calendar.getInstance();
                    Calendar cSOIRDEBUT = Calendar.getInstance();
                    Calendar cSOIRFIN = Calendar.getInstance();
                    Calendar cNUITDEBUT = Calendar.getInstance();
                    Calendar cNUITFIN = Calendar.getInstance();

                    try {
                        if (curProfil.getString(curProfil.getColumnIndex("UTL_MATINDEBUT")) != null)
                            cMATINDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_MATINDEBUT"))).getTime());
                        else
                            cMATINDEBUT = null;

                        if (curProfil.getString(curProfil.getColumnIndex("UTL_MATINFIN")) != null)
                            cMATINFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_MATINFIN"))).getTime());
                        else
                            cMATINFIN = null;

                        if (curProfil.getString(curProfil.getColumnIndex("UTL_MIDIDEBUT")) != null)
                            cMIDIDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_MIDIDEBUT"))).getTime());
                        else
                            cMIDIDEBUT = null;

                        if (curProfil.getString(curProfil.getColumnIndex("UTL_MIDIFIN")) != null)
                            cMIDIFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_MIDIFIN"))).getTime());
                        else
                            cMIDIFIN = null;

                        if (curProfil.getString(curProfil.getColumnIndex("UTL_APRESMIDIDEBUT")) != null)
                            cAPRESMIDIDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_APRESMIDIDEBUT"))).getTime());
                        else
                            cAPRESMIDIDEBUT = null;

                        if (curProfil.getString(curProfil.getColumnIndex("UTL_APRESMIDIFIN")) != null)
                            cAPRESMIDIFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_APRESMIDIFIN"))).getTime());
                        else
                            cAPRESMIDIFIN = null;

                        if (curProfil.getString(curProfil.getColumnIndex("UTL_SOIRDEBUT")) != null)
                            cSOIRDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_SOIRDEBUT"))).getTime());
                        else
                            cSOIRDEBUT = null;

                        if (curProfil.getString(curProfil.getColumnIndex("UTL_SOIRFIN")) != null)
                            cSOIRFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_SOIRFIN"))).getTime());
                        else
                            cSOIRFIN = null;

                        if (curProfil.getString(curProfil.getColumnIndex("UTL_NUITDEBUT")) != null)
                            cNUITDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_NUITDEBUT"))).getTime());
                        else
                            cNUITDEBUT = null;

                        if (curProfil.getString(curProfil.getColumnIndex("UTL_NUITFIN")) != null)
                            cNUITFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfil.getString(curProfil.getColumnIndex("UTL_NUITFIN"))).getTime());
                        else
                            cNUITFIN =null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    profil.setNom(curProfil.getString(curProfil.getColumnIndex("UTL_NOM")));

                    // The planning flag is true only for a stored 1.
                    profil.setPlanningActif(curProfil.getInt(curProfil.getColumnIndex("UTL_PLANNINGACTIF")) == 1);

                    // Null slots are passed on to the profile as null.
                    profil.setMatinDebutHeure(cMATINDEBUT);
                    profil.setMatinFinHeure(cMATINFIN);
                    profil.setMidiDebutHeure(cMIDIDEBUT);
                    profil.setMidiFinHeure(cMIDIFIN);
                    profil.setApresMidiDebutHeure(cAPRESMIDIDEBUT);
                    profil.setApresMidiFinHeure(cAPRESMIDIFIN);
                    profil.setSoirDebutHeure(cSOIRDEBUT);
                    profil.setSoirFinHeure(cSOIRFIN);
                    profil.setNuitDebutHeure(cNUITDEBUT);
                    profil.setNuitFinHeure(cNUITFIN);

                    profil.setMontre(curProfil.getString(curProfil.getColumnIndex("UTL_MONTRE")));
                    profil.setCourrielAlerte1(curProfil.getString(curProfil.getColumnIndex("UTL_ALTCOURRIEL1")));
                    profil.setCourrielAlerte2(curProfil.getString(curProfil.getColumnIndex("UTL_ALTCOURRIEL2")));
                    profil.setCourrielAlerte3(curProfil.getString(curProfil.getColumnIndex("UTL_ALTCOURRIEL3")));
                    // Raw JSON text for the 24-hour slots, as written by RepriseH24 or by
                    // Enregistrer.
                    profil.setJsonH24String(curProfil.getString(curProfil.getColumnIndex("UTL_H24")));
                    profil.setMessageUser(curProfil.getString(curProfil.getColumnIndex("UTL_INFOALERT")));

                    profil.setVersion(curProfil.getInt(curProfil.getColumnIndex("UTL_VER")));

                    // Chargement des paramètres
                    Params mesParams = new Params().Charger(this, profil.getID());
                    // Settings come from Params.Charger, called with this helper and the profile
                    // id.
                    profil.setMesParams(mesParams);
                    curProfil.moveToNext();
                }
            }
        }
    }

    /**
     * Returns every setting defined in paramdefault for the profile, with the profile's own value
     * wherever utilparam has one, keyed by PRD_CODE.
     */
    public HashMap<String, Param> ChargerParamsDuProfil (Integer UTL_ID){
        HashMap<String, Param> mesParams = new HashMap<>();

        // The profile test sits in the LEFT JOIN's ON clause rather than in WHERE, so defaults
        // without a profile row still come out, with null up columns. Example: default SONACTIF
        // '1' with a stored '0' for profile 2 gives '0' and stateDB 'upd'; profile 5, with no row,
        // gets '1' and 'ins'.
        String SelectProfil = "SELECT pg.PPG_NOORD, ? as UTL_ID, pd.PRD_CODE, pd.PPG_CODE," +
                "case when up.PRD_VALEUR is null then pd.PRD_VALEUR else up.PRD_VALEUR END AS PRD_VALEUR, " +
                "pd.PRD_TYPEVAL, pg.PPG_LIBELLE, pd.PRD_LIBELLE, pg.PPG_PANELETAT, pg.PPG_INFO, " +
                "case when up.PRD_CODE IS NULL then 'ins' else 'upd' end as stateDB, " +
                "pd.PRD_CONVERTFIELD, pd.PRD_NOORD " +
                "FROM   paramdefault pd " +
                "LEFT JOIN utilparam up " +
                "on pd.PRD_CODE = up.PRD_CODE " +
                "AND   pd.PPG_CODE = up.PPG_CODE and up.UTL_ID = ? " +
                "LEFT JOIN paramgroup pg on pg.PPG_CODE = pd.PPG_CODE order by pg.PPG_NOORD, pd.PRD_NOORD, pd.PRD_CODE";

        // Both ? are bound to the same id. The first becomes the selected UTL_ID column; the
        // second filters the join.
        try (Cursor curProfil = this.getWritableDatabase().rawQuery(SelectProfil, new String[]{Integer.toString(UTL_ID),Integer.toString(UTL_ID)})) {
            if (curProfil.moveToFirst()) {
                //Et tant que je suis sur des params
                while (!curProfil.isAfterLast()) {
                  Param monParam = new Param();

                  monParam.setCodeRegroupement(curProfil.getString(curProfil.getColumnIndex("PPG_CODE")));
                  monParam.setLibelleRegroupement((curProfil.getString(curProfil.getColumnIndex("PPG_LIBELLE"))));
                  monParam.setGroupInfo((curProfil.getString(curProfil.getColumnIndex("PPG_INFO"))));
                  monParam.setCode(curProfil.getString(curProfil.getColumnIndex("PRD_CODE")));
                  monParam.setLibelle(curProfil.getString(curProfil.getColumnIndex("PRD_LIBELLE")));
                  monParam.setTypeValue(curProfil.getString(curProfil.getColumnIndex("PRD_TYPEVAL")));
                  monParam.setValue(curProfil.getString(curProfil.getColumnIndex("PRD_VALEUR")));
                  monParam.setPanelEtat(curProfil.getString(curProfil.getColumnIndex("PPG_PANELETAT")));
                  monParam.setStateDB((curProfil.getString(curProfil.getColumnIndex("stateDB"))));
                  monParam.setConvertField(curProfil.getString(curProfil.getColumnIndex("PRD_CONVERTFIELD")));
                  // A null position is passed on as null instead of being read as a number.
                  if(!curProfil.isNull(curProfil.getColumnIndex("PRD_NOORD"))){
                      monParam.setNoord(curProfil.getInt(curProfil.getColumnIndex("PRD_NOORD")));
                  }
                  else {
                      monParam.setNoord(null);
                  }
                  // PRD_CODE is paramdefault's primary key, so each code comes out once and map
                  // keys do not collide.
                  mesParams.put(monParam.getCode(), monParam);

                Log.d("AppliquerProfil","ChargerParamsDuProfil: "+monParam.getCode()+" "+monParam.getValue()+" "+monParam.getStateDB());

                    curProfil.moveToNext();
                }
            }
        }

        return mesParams;
    }

    /**
     * Loads every profile with its settings; an empty table gives an empty list. Slots are parsed
     * under the same rules as in ChargerProfil.
     */
    public List<Profil> ChargerProfils() {
        List<Profil> lstUsers = new ArrayList<>();

        String SelectProfils = "SELECT * FROM UTILISATEUR";
        Cursor curProfils = this.getWritableDatabase().rawQuery(SelectProfils, null);

        if (curProfils.moveToFirst()) {
            //Et tant que je suis sur des profils
            while (!curProfils.isAfterLast()) {
                Profil profil;

                // Chargement des horaires
                Calendar cMATINDEBUT = Calendar.getInstance();
                Calendar cMATINFIN = Calendar.getInstance();
                Calendar cMIDIDEBUT = Calendar.getInstance();
                Calendar cMIDIFIN = Calendar.getInstance();
                Calendar cAPRESMIDIDEBUT = Calendar.getInstance();
                Calendar cAPRESMIDIFIN = Calendar.getInstance();
                Calendar cSOIRDEBUT = Calendar.getInstance();
                Calendar cSOIRFIN = Calendar.getInstance();
                Calendar cNUITDEBUT = Calendar.getInstance();
                Calendar cNUITFIN = Calendar.getInstance();

                try {
                    if (curProfils.getString(curProfils.getColumnIndex("UTL_MATINDEBUT")) != null)
                        cMATINDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_MATINDEBUT"))).getTime());
                    else
                        cMATINDEBUT = null;

                    if (curProfils.getString(curProfils.getColumnIndex("UTL_MATINFIN")) != null)
                        cMATINFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_MATINFIN"))).getTime());
                    else
                        cMATINFIN = null;

                    if (curProfils.getString(curProfils.getColumnIndex("UTL_MIDIDEBUT")) != null)
                        cMIDIDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_MIDIDEBUT"))).getTime());
                    else
                        cMIDIDEBUT = null;

                    if (curProfils.getString(curProfils.getColumnIndex("UTL_MIDIFIN")) != null)
                        cMIDIFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_MIDIFIN"))).getTime());
                    else
                        cMIDIFIN = null;

                    if (curProfils.getString(curProfils.getColumnIndex("UTL_APRESMIDIDEBUT")) != null)
                        cAPRESMIDIDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_APRESMIDIDEBUT"))).getTime());
                    else
                        cAPRESMIDIDEBUT = null;

                    if (curProfils.getString(curProfils.getColumnIndex("UTL_APRESMIDIFIN")) != null)
                        cAPRESMIDIFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_APRESMIDIFIN"))).getTime());
                    else
                        cAPRESMIDIFIN = null;

                    if (curProfils.getString(curProfils.getColumnIndex("UTL_SOIRDEBUT")) != null)
                        cSOIRDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_SOIRDEBUT"))).getTime());
                    else
                        cSOIRDEBUT = null;

                    if (curProfils.getString(curProfils.getColumnIndex("UTL_SOIRFIN")) != null)
                        cSOIRFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_SOIRFIN"))).getTime());
                    else
                        cSOIRFIN = null;

                    if (curProfils.getString(curProfils.getColumnIndex("UTL_NUITDEBUT")) != null)
                        cNUITDEBUT.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_NUITDEBUT"))).getTime());
                    else
                        cNUITDEBUT = null;

                    if (curProfils.getString(curProfils.getColumnIndex("UTL_NUITFIN")) != null)
                        cNUITFIN.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(curProfils.getString(curProfils.getColumnIndex("UTL_NUITFIN"))).getTime());
                    else
                        cNUITFIN =null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Arguments are positional and must follow Profil's constructor order exactly.
                // Flags are turned into booleans by comparing with 1.
                profil = new Profil(curProfils.getInt(curProfils.getColumnIndex("UTL_ID")),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_NOM")),
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_DEFAULT")) == 1),
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_PLANNINGACTIF")) == 1),
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_SONACTIF")) == 1),
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_SYNOPTEAFFALERT")) == 1),
                                    cMATINDEBUT,
                                    cMATINFIN,
                                    cMIDIDEBUT,
                                    cMIDIFIN,
                                    cAPRESMIDIDEBUT,
                                    cAPRESMIDIFIN,
                                    cSOIRDEBUT,
                                    cSOIRFIN,
                                    cNUITDEBUT,
                                    cNUITFIN,
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_RAPPELALERTE")) == 1),
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_RESPECTDELAI")) == 1),
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_SEQANNULABLE")) == 1),
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_SEQVALIDABLE")) == 1),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_MONTRE")),
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_VIBRFINDELAI")) == 1),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_ALTCOURRIEL1")),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_ALTCOURRIEL2")),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_ALTCOURRIEL3")),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_LOGIN")),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_MDP")),
                                    curProfils.getInt(curProfils.getColumnIndex("UTL_IDSYNC")),
                                    curProfils.getInt(curProfils.getColumnIndex("UTL_VER")),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_GUID")),
                                    (curProfils.getInt(curProfils.getColumnIndex("UTL_SEQACTMONTRE")) == 1),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_H24")),
                                    curProfils.getInt(curProfils.getColumnIndex("UTL_TIMERCOLOR")),
                                    curProfils.getString(curProfils.getColumnIndex("UTL_INFOALERT")));

                // Chargement des paramètres
                Params mesParams = new Params().Charger(this, profil.getID());
                profil.setMesParams(mesParams);
                lstUsers.add(profil);
                curProfils.moveToNext();
            }
        }
        curProfils.close();

        return lstUsers;
    }

    /**
     * Removes a profile and what depends on it: the steps of its sequences, the sequences, its
     * alerts by EVENEMENT.UTL_ID, and the profile row. No transaction wraps these statements, so
     * an exception partway leaves the earlier deletes in place and returns false.
     */
    public boolean Supprimer(Profil profil){
        boolean success = true;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String SelectPictos = "SELECT * FROM EVTTYPE WHERE UTL_ID = " + Integer.toString(profil.getID());
            Cursor curEvts = this.getWritableDatabase().rawQuery(SelectPictos, null);
            // Steps are deleted one sequence id at a time because EVTSEQ has no UTL_ID column; the
            // sequences themselves are deleted afterwards.
            if (curEvts.moveToFirst()) {
                while (!curEvts.isAfterLast()) {
                    db.execSQL("DELETE FROM EVTSEQ WHERE EVT_ID = " + Integer.toString(curEvts.getInt(curEvts.getColumnIndex("EVT_ID"))));

                    curEvts.moveToNext();
                }

                curEvts.close();

                db.execSQL("DELETE FROM EVTTYPE WHERE UTL_ID = " + Integer.toString(profil.getID()));
            }

             // Alerts are deleted by their own UTL_ID, independent of which profile owns their
             // sequence.
             db.execSQL("DELETE FROM EVENEMENT WHERE UTL_ID = " + Integer.toString(profil.getID()) + ";");

            db.execSQL("DELETE FROM UTILISATEUR WHERE UTL_ID = " + Integer.toString(profil.getID()));
        }
        catch (Exception e){
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Saves a profile. An id of -1 inserts under MAX(UTL_ID)+1; any other id updates that row. All
     * ten slot Calendars are formatted, so each must be set. Exceptions are not caught here and
     * reach the caller; otherwise the result is always true.
     */
    public boolean Enregistrer(Profil profil) {
        //TODO : Refacto : Creer un ORM
        int iIDMax;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        SQLiteDatabase db = this.getWritableDatabase();

        // An id of -1 marks a profile that is not stored yet.
        if(profil.getID() != -1){
            // Mode modification
            db.execSQL("UPDATE UTILISATEUR set " +
                            "  UTL_NOM = ?, " +
                            "UTL_DEFAULT = ?, " +
                            "UTL_MATINDEBUT      = ?, " +
                            "UTL_MATINFIN       = ?, " +
                            "   UTL_MIDIDEBUT       = ?, " +
                            "UTL_MIDIFIN        = ?, " +
                            "   UTL_APRESMIDIDEBUT  = ?, " +
                            "UTL_APRESMIDIFIN   = ?, " +
                            "   UTL_SOIRDEBUT       = ?, " +
                            "UTL_SOIRFIN        = ?, " +
                            "   UTL_NUITDEBUT       = ?, " +
                            "UTL_NUITFIN        = ?, " +
                            "   UTL_MONTRE          = ?," +
                            "UTL_ALTCOURRIEL1    = ?, " +
                            "UTL_ALTCOURRIEL2   = ?, " +
                            "   UTL_ALTCOURRIEL3    = ?, " +
                            "UTL_LOGIN          = ?, " +
                            "   UTL_MDP             = ?, " +
                            "UTL_IDSYNC          = ?, " +
                            "UTL_GUID           = ?, " +
                            "   UTL_VER             = ?, " +
                            "UTL_SEQACTMONTRE   = ?, " +
                            "UTL_H24 = ?, "+
                            "UTL_TIMERCOLOR = ?, " +
                            "UTL_INFOALERT = ? " +
                            "WHERE UTL_ID = ?",
                    new Object[]{profil.getNom(),
                            Singleton.iif(profil.isDefault(), 1, 0),
                            sdf.format(profil.getMatinDebutHeure().getTimeInMillis()),
                            sdf.format(profil.getMatinFinHeure().getTimeInMillis()),
                            sdf.format(profil.getMidiDebutHeure().getTimeInMillis()),
                            sdf.format(profil.getMidiFinHeure().getTimeInMillis()),
                            sdf.format(profil.getApresMidiDebutHeure().getTimeInMillis()),
                            sdf.format(profil.getApresMidiFinHeure().getTimeInMillis()),
                            sdf.format(profil.getSoirDebutHeure().getTimeInMillis()),
                            sdf.format(profil.getSoirFinHeure().getTimeInMillis()),
                            sdf.format(profil.getNuitDebutHeure().getTimeInMillis()),
                            sdf.format(profil.getNuitFinHeure().getTimeInMillis()),
                            profil.getMontre(),
                            profil.getCourrielAlerte1(),
                            profil.getCourrielAlerte2(),
                            profil.getCourrielAlerte3(),
                            profil.getLogin(),
                            profil.getMdp(),
                            profil.getIDProfilSynchro(),
                            profil.Guid(),
                            profil.getVersion(),
                            Singleton.iif(profil.isSequencesAccessiblesSurMontre(), 1, 0),
                            profil.getJsonH24String(),
                            profil.getColorTimer(),
                            profil.getMessageUser(),
                            profil.getID()});
        }
        else{

            // Example: profiles 0 and 1 give 2; no profile gives 0.
            String SelectIDMax = "SELECT ifnull(Max(UTL_ID)+1,0) as IDMax FROM UTILISATEUR";
            Cursor curSelectDernierIDMax = db.rawQuery(SelectIDMax, null);
            int iIDMaxM = curSelectDernierIDMax.getColumnIndex("IDMax");

            if (curSelectDernierIDMax.moveToFirst()) {
                iIDMax = curSelectDernierIDMax.getInt(iIDMaxM);
                // The id is stored in the object before the insert, which binds it as the first
                // value.
                profil.setID(iIDMax);

                // 24 placeholders, then literal 1 for UTL_PLANNINGACTIF, UTL_SYNOPTEAFFALERT and
                // UTL_SONACTIF, then one more placeholder for UTL_INFOALERT: 25 values in the
                // array below.
                db.execSQL("INSERT INTO UTILISATEUR (UTL_ID, " +
                                "UTL_NOM, " +
                                "UTL_DEFAULT, " +
                                "UTL_MATINDEBUT," +
                                "UTL_MATINFIN, " +
                                "UTL_MIDIDEBUT, " +
                                "UTL_MIDIFIN, " +
                                "UTL_APRESMIDIDEBUT, " +
                                "UTL_APRESMIDIFIN, " +
                                "UTL_SOIRDEBUT, " +
                                "UTL_SOIRFIN, " +
                                "UTL_NUITDEBUT, " +
                                "UTL_NUITFIN," +
                                "UTL_MONTRE, " +
                                "UTL_ALTCOURRIEL1, " +
                                "UTL_ALTCOURRIEL2, " +
                                "UTL_ALTCOURRIEL3, " +
                                "UTL_LOGIN, " +
                                "UTL_MDP, " +
                                "UTL_IDSYNC, " +
                                "UTL_SEQACTMONTRE," +
                                "UTL_GUID, " +
                                "UTL_H24," +
                                "UTL_TIMERCOLOR, " +
                                "UTL_PLANNINGACTIF, " +
                                "UTL_SYNOPTEAFFALERT, " +
                                "UTL_SONACTIF, " +
                                "UTL_INFOALERT " +
                                ")" +
                                "VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,1,1,?)",

                        new Object[]{profil.getID(),
                                profil.getNom(),
                                Singleton.iif(profil.isDefault(), 1, 0),
                                sdf.format(profil.getMatinDebutHeure().getTimeInMillis()),
                                sdf.format(profil.getMatinFinHeure().getTimeInMillis()),
                                sdf.format(profil.getMidiDebutHeure().getTimeInMillis()),
                                sdf.format(profil.getMidiFinHeure().getTimeInMillis()),
                                sdf.format(profil.getApresMidiDebutHeure().getTimeInMillis()),
                                sdf.format(profil.getApresMidiFinHeure().getTimeInMillis()),
                                sdf.format(profil.getSoirDebutHeure().getTimeInMillis()),
                                sdf.format(profil.getSoirFinHeure().getTimeInMillis()),
                                sdf.format(profil.getNuitDebutHeure().getTimeInMillis()),
                                sdf.format(profil.getNuitFinHeure().getTimeInMillis()),
                                profil.getMontre(),
                                profil.getCourrielAlerte1(),
                                profil.getCourrielAlerte2(),
                                profil.getCourrielAlerte3(),
                                profil.getLogin(),
                                profil.getMdp(),
                                profil.getIDProfilSynchro(),
                                Singleton.iif(profil.isSequencesAccessiblesSurMontre(), "1", "0"),
                                profil.Guid(),
                                profil.getJsonH24String(),
                                profil.getColorTimer(),
                                profil.getMessageUser()});

                //On insère pour la table utilparam une copie de paramdefault
                db.execSQL("INSERT INTO utilparam (UTL_ID , PRD_CODE, PPG_CODE, PRD_VALEUR)\n" +
                                "select u.UTL_ID , PRD_CODE, PPG_CODE, PRD_VALEUR\n" +
                                "from utilisateur as u , paramdefault as pd \n" +
                                "where u.UTL_ID = ?",
                        new Object[]{profil.getID()});
            }
            curSelectDernierIDMax.close();
        }
        // Whenever the saved profile is the default, every other profile loses the flag, so after
        // this method at most one profile is marked default.
        if (profil.isDefault())
            db.execSQL("UPDATE UTILISATEUR set UTL_DEFAULT = 0 WHERE UTL_ID <> " + Integer.toString(profil.getID()));

        return true;
    }

    /**
     * Upgrade helper for step 7. For each sequence and step, it copies the sound at the stored URI
     * through Singleton.copyMedia and writes the image blob to a .jpg under
     * Singleton.GetApplicationPathSvg(), then stores the new paths. Example: sequence 4 gets
     * seq-4.jpg, and its step 2 gets seq-4-etp2.jpg. A sound failure is caught per row, so the
     * image part still runs.
     */
    public void RecupererLesRessources(SQLiteDatabase arg0) {

        String SelectEVT = "SELECT EVT_ID, EVT_IMG, EVT_SON FROM EVTTYPE;";
        Cursor curEVT = arg0.rawQuery(SelectEVT, null);
        if (curEVT.moveToFirst()) {
            //Et tant que je suis sur des séquences
            while (!curEVT.isAfterLast()) {

                try {
                    if ( curEVT.getString(curEVT.getColumnIndex("EVT_SON")) != null) {
                        Uri uriS = Uri.parse(curEVT.getString(curEVT.getColumnIndex("EVT_SON")));
                        String path = Singleton.copyMedia(null, uriS);
                        try {
                            arg0.execSQL("UPDATE EVTTYPE SET EVT_SON     = ? " +
                                    "WHERE EVT_ID = ?;", new Object[]{path, curEVT.getInt(curEVT.getColumnIndex("EVT_ID"))});

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

                //Creer le fichier image à partir du blob Byte[]
                byte[] baImg =  curEVT.getBlob(curEVT.getColumnIndex("EVT_IMG"));
                // The file name depends only on EVT_ID, so each sequence has exactly one image
                // file, and a rerun overwrites it.
                File img = new File( Singleton.GetApplicationPathSvg() + "/seq-"+Integer.toString(curEVT.getInt(curEVT.getColumnIndex("EVT_ID")))+".jpg");

                try {

                    OutputStream os = new FileOutputStream(img);
                    os.write(baImg, 0, baImg.length);
                    os.close();

                    try {
                            arg0.execSQL("UPDATE EVTTYPE SET EVT_PATHIMG     = ? " +
                                    "WHERE EVT_ID = ?;", new Object[]{img.getAbsolutePath(), curEVT.getInt(curEVT.getColumnIndex("EVT_ID"))});
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                curEVT.moveToNext();
            }
        }
        curEVT.close();

        String SelectETP = "SELECT EVT_ID, EVS_ID, EVS_SON, EVS_IMG, EVS_PATHIMG FROM EVTSEQ;";
        Cursor curETP = arg0.rawQuery(SelectETP, null);
        if (curETP.moveToFirst()) {
            //Et tant que je suis sur des étapes
            while (!curETP.isAfterLast()) {

                try {
                    if (curETP.getString(curETP.getColumnIndex("EVS_SON")) != null){

                        Uri uriS = Uri.parse(curETP.getString(curETP.getColumnIndex("EVS_SON")));
                        String path = Singleton.copyMedia(null, uriS);
                        // Step sounds are saved through PictoEnregistrerSon with version 0 and an
                        // MD5 computed from the new path.
                        PictoEnregistrerSon(curETP.getInt(curETP.getColumnIndex("EVT_ID")),
                                curETP.getInt(curETP.getColumnIndex("EVS_ID")),
                                path,
                                Singleton.getMD5EncryptedString(path),0);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                byte[] baImg =  curETP.getBlob(curETP.getColumnIndex("EVS_IMG"));

                // Step file names join the sequence id and step id, because step ids repeat across
                // sequences.
                File img = new File( Singleton.GetApplicationPathSvg() + "/seq-"+Integer.toString(curETP.getInt(curETP.getColumnIndex("EVT_ID")))+"-etp" + Integer.toString(curETP.getInt(curETP.getColumnIndex("EVS_ID")))+".jpg");

                try {

                    OutputStream os = new FileOutputStream(img);
                    os.write(baImg, 0, baImg.length);
                    os.close();
                    try {
                        arg0.execSQL("UPDATE EVTSEQ SET EVS_PATHIMG = ? " +
                                "WHERE EVS_ID = ? AND   EVT_ID = ?;", new Object[]{img.getAbsolutePath().toString(), curETP.getInt(curETP.getColumnIndex("EVS_ID")), curETP.getInt(curETP.getColumnIndex("EVT_ID"))});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                curETP.moveToNext();
            }
        }
        curETP.close();

    }

    /**
     * Upgrade helper for step 8. It makes one copy of every sequence for each profile that has an
     * alert on it, points alerts and steps at the copies, then removes the originals. Sequences
     * that no alert uses are left as they were, with a null UTL_ID.
     */
    private void RepriseSequenceParProfil(SQLiteDatabase arg0) {

        // backup lists each distinct (profile, sequence) pair found in EVENEMENT, with an empty
        // column for the new id.
        arg0.execSQL("CREATE TABLE backup AS\n" +
                "SELECT A.UTL_ID,  B.EVT_ID, NULL as EVT_IDNEW\n" +
                "FROM (SELECT DISTINCT EVT_ID, UTL_ID \n" +
                "FROM EVENEMENT\n" +
                "order by UTL_ID) as A\n" +
                " INNER JOIN EVTTYPE as B\n" +
                "  ON A.EVT_ID = B.EVT_ID");

        // Example: with MAX(EVT_ID) 10 and backup rows (profile 1, sequence 3) and (profile 2,
        // sequence 3) at rowids 1 and 2, the copies get 11 and 12. Every new id is above the old
        // maximum, so the final deletes by old id cannot remove a copy.
        arg0.execSQL("update backup set EVT_IDNEW = rowid + (select max(EVT_ID) from evttype)");

        arg0.execSQL("\n" +
                "INSERT INTO EVTTYPE ( EVT_ID ," +
                "EVT_TITRE,    " +
                "EVT_MESSAGE,   " +
                "EVT_IMG, " +
                "EVT_SON, " +
                "EVT_LIEU, " +
                "EVT_PATHIMG, " +
                "UTL_ID)\n" +
                "select   a.evt_idnew as EVT_ID ," +
                "EVT_TITRE,    " +
                "EVT_MESSAGE,   " +
                "EVT_IMG, " +
                "EVT_SON, " +
                "EVT_LIEU, " +
                "EVT_PATHIMG," +
                "a. UTL_ID\n" +
                "from backup a\n" +
                "inner join evttype b\n" +
                "  on a.EVT_ID = b.evt_id");

        // Alert copies take ids shifted by MAX(EVE_ID)+1, and only alerts whose profile matches
        // the pair are copied. Example: with MAX(EVE_ID) 20, alert 5 is copied as 26.
        arg0.execSQL("INSERT INTO evenement (EVE_ID, UTL_ID, EVE_DTDEBUT, EVE_DTFIN, EVE_FREQUENCEVALEUR, EVE_FREQUENCEUNITE , EVT_ID,EVE_VALABLELUNDI,\n" +
                "             EVE_VALABLEMARDI    ,EVE_VALABLEMERCREDI , EVE_VALABLEJEUDI, EVE_VALABLEVENDREDI , EVE_VALABLESAMEDI   , EVE_VALABLEDIMANCHE , \n" +
                "             EVE_ACTIF, EVE_DTCREA, EVE_DTMAJ, EVE_MESSAGE)\n" +
                "select   (select MAX(EVE_ID)+1 from evenement) +    b.EVE_ID as EVE_ID, b.UTL_ID, b.EVE_DTDEBUT, b.EVE_DTFIN,  b.EVE_FREQUENCEVALEUR, b.EVE_FREQUENCEUNITE , \n" +
                "             a.EVT_IDNEW as    EVT_ID, \n" +
                "             b.EVE_VALABLELUNDI, b.EVE_VALABLEMARDI    ,b.EVE_VALABLEMERCREDI , b.EVE_VALABLEJEUDI, \n" +
                "             b.EVE_VALABLEVENDREDI , b.EVE_VALABLESAMEDI   , b.EVE_VALABLEDIMANCHE , \n" +
                "             b.EVE_ACTIF, b.EVE_DTCREA, b.EVE_DTMAJ, b.EVE_MESSAGE\n" +
                "from backup a\n" +
                "inner join evenement b\n" +
                "  on a.EVT_ID = b.evt_id\n" +
                "    and b.utl_id = a.utl_id");

        // Steps keep their EVS_ID and position and are copied once for each pair of their
        // sequence.
        arg0.execSQL("INSERT INTO EVTSEQ(EVS_ID ,   EVT_ID, EVS_NOORD ,EVS_IMG,\n" +
                "                                      EVS_TXT   ,EVS_SON   ,EVS_DUREE, EVS_PATHIMG)\n" +
                "select   b.EVS_ID,   a.EVT_IDNEW EVT_ID   ,\n" +
                "    b.EVS_NOORD ,    b.EVS_IMG   ,\n" +
                "    b.EVS_TXT   ,    b.EVS_SON   , \n" +
                "    b.EVS_DUREE , b.EVS_PATHIMG\n" +
                "from backup a\n" +
                "inner join evtseq b\n" +
                "  on a.EVT_ID = b.evt_id");

        // The deletes come after all inserts, because the inserts read the original rows.
        arg0.execSQL("DELETE FROM EVTSEQ \n" +
                "WHERE EVT_ID in (select b.EVT_ID\n" +
                "from backup b)");

        arg0.execSQL("DELETE FROM EVTTYPE\n"+
                "WHERE EVT_ID in (select b.EVT_ID\n" +
                "from backup b)");

        arg0.execSQL("DELETE FROM EVENEMENT\n" +
                "WHERE EVT_ID in (select b.EVT_ID\n" +
                "from backup b)");

        // The work table is dropped last, once nothing reads it.
        arg0.execSQL("drop table backup");
    }

    /**
     * Upgrade helper for step 23. For each sequence and step, it copies the stored image and sound
     * into app storage through Singleton.copyMedia and computes MD5s with
     * Singleton.getMD5EncryptedString. It deletes an old file that still exists, then writes paths
     * and MD5s back. A null or empty stored value keeps both variables null, so the UPDATE clears
     * those columns. An exception on one row skips that row's update.
     */
    public void RecupererLesRessources21(SQLiteDatabase arg0) {

        String SelectEVT = "SELECT EVT_ID, EVT_PATHIMG, EVT_SON, EVT_IMGMD5, EVT_SONMD5 FROM EVTTYPE;";

        Cursor curEVT = arg0.rawQuery(SelectEVT, null);

        if (curEVT.moveToFirst()) {
            //Et tant que je suis sur des séquences
            while (!curEVT.isAfterLast()) {

                try {

                    String path = null;
                    String md5Img = null;
                    String pathSon = null;
                    String md5Son = null;


                    // The stored value is used twice: parsed as a Uri for the copy, then as a
                    // plain file path to delete the old file.
                    if(curEVT.getString(curEVT.getColumnIndex("EVT_PATHIMG")) != null && curEVT.getString(curEVT.getColumnIndex("EVT_PATHIMG")).length() > 0)
                    {
                        Uri uri1 = Uri.parse(curEVT.getString(curEVT.getColumnIndex("EVT_PATHIMG")));
                        path = Singleton.copyMedia(Singleton.context, uri1);
                        // Calculer le MD5 de l'image
                        md5Img = Singleton.getMD5EncryptedString(path);
                        // Supprimer l'ancienne image
                        File file = new File( curEVT.getString(curEVT.getColumnIndex("EVT_PATHIMG")));
                        if(file.exists()){
                            file.delete();
                        }
                    }


                    if(curEVT.getString(curEVT.getColumnIndex("EVT_SON")) != null && curEVT.getString(curEVT.getColumnIndex("EVT_SON")).length() > 0)
                    {
                        Uri uri2 = Uri.parse(curEVT.getString(curEVT.getColumnIndex("EVT_SON")));
                        pathSon = Singleton.copyMedia(Singleton.context, uri2);
                        // Calculer le MD5 du son
                        md5Son = Singleton.getMD5EncryptedString(pathSon);

                        // Supprimer l'ancien ficher son
                        File file = new File( curEVT.getString(curEVT.getColumnIndex("EVT_SON")));
                        if(file.exists()){
                            file.delete();
                        }
                    }

                    try {
                        // All four columns are written on every row, so a sequence without a sound
                        // gets null in both sound columns.
                        arg0.execSQL("UPDATE EVTTYPE " +
                                                "SET EVT_PATHIMG = ?, " +
                                                "EVT_IMGMD5 = ?, " +
                                                "EVT_SON = ?, " +
                                                "EVT_SONMD5 = ? " +
                                        "WHERE EVT_ID = ?;", new Object[]{path, md5Img, pathSon, md5Son, curEVT.getInt(curEVT.getColumnIndex("EVT_ID"))});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

                curEVT.moveToNext();
            }
            curEVT.close();
        }

        String SelectETP = "SELECT EVS_ID, EVT_ID, EVS_NOORD, EVS_PATHIMG, EVS_TXT, EVS_DUREE, EVS_SON, EVS_IMGMD5, EVS_SONMD5 " +
                 " FROM EVTSEQ;";
        Cursor curETP = arg0.rawQuery(SelectETP, null);
        if (curETP.moveToFirst()) {
            //Et tant que je suis sur des étapes
            while (!curETP.isAfterLast()) {
                try {

                    String path = null;
                    String md5Img = null;
                    String pathSon = null;
                    String md5Son = null;
                    if(curETP.getString(curETP.getColumnIndex("EVS_PATHIMG")) != null && curETP.getString(curETP.getColumnIndex("EVS_PATHIMG")).length() > 0) {
                        Uri uri1 = Uri.parse(curETP.getString(curETP.getColumnIndex("EVS_PATHIMG")));
                        path = Singleton.copyMedia(Singleton.context, uri1);
                        // Calculer le MD5
                        md5Img = Singleton.getMD5EncryptedString(path);
                        // Supprimer l'ancien fichier
                        File file = new File( curETP.getString(curETP.getColumnIndex("EVS_PATHIMG")));
                        if(file.exists()){
                            file.delete();
                        }
                    }

                    if(curETP.getString(curETP.getColumnIndex("EVS_SON")) != null && curETP.getString(curETP.getColumnIndex("EVS_SON")).length() > 0) {
                        Uri uri2 = Uri.parse(curETP.getString(curETP.getColumnIndex("EVS_SON")));
                        pathSon = Singleton.copyMedia(Singleton.context, uri2);
                        // Calculer le MD5
                        md5Son = Singleton.getMD5EncryptedString(pathSon);
                        // Supprimer l'ancien son
                        File file = new File( curETP.getString(curETP.getColumnIndex("EVS_SON")));
                        if(file.exists()){
                            file.delete();
                        }
                    }
                    // Steps are updated by the pair (EVT_ID, EVS_ID) that identifies a step.
                    arg0.execSQL("UPDATE EVTSEQ SET " +
                            "   EVS_PATHIMG = ?, " +
                            "EVS_IMGMD5 = ?, " +
                            "EVS_SON = ?, " +
                            "EVS_SONMD5 = ? " +
                            " WHERE EVT_ID = ? AND EVS_ID = ? ;", new Object[]{path, md5Img,pathSon, md5Son, curETP.getInt(curETP.getColumnIndex("EVT_ID")), curETP.getInt(curETP.getColumnIndex("EVS_ID"))});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                curETP.moveToNext();
            }
            curETP.close();
        }
    }

    /**
     * Upgrade helper for step 24. It walks profiles, each profile's sequences, then each
     * sequence's steps and alerts, giving every row a new random UUID and copying the parent's
     * UUID into the child's link columns. The GUID links thus mirror the integer keys. Sequences
     * whose UTL_ID matches no profile are never reached, so they, their steps and their alerts
     * keep null GUIDs.
     */
    private void RecalculerClefs(SQLiteDatabase db) {
        int curEVT_Code;
        int curEVS_Code, curEVE_Code;

        String SelectProfil = "SELECT * FROM UTILISATEUR;";
        Cursor curProfil = db.rawQuery(SelectProfil, null);
        if (curProfil.moveToFirst()) {

            while (!curProfil.isAfterLast()) {
                Integer UTL_ID = curProfil.getInt(curProfil.getColumnIndex("UTL_ID"));
                // UUID.randomUUID gives a random identifier, so each run of this step produces
                // different values.
                String Guid  = UUID.randomUUID().toString();

                try {
                    db.execSQL("UPDATE UTILISATEUR SET    UTL_GUID = ?" +
                            "WHERE UTL_ID = ? ;", new Object[]{ Guid, UTL_ID});

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String SelectEVT = "SELECT * FROM EVTTYPE WHERE UTL_ID = ?;";
                // Sequences are found through the owner id that step 8 filled in.
                Cursor curEVT = db.rawQuery(SelectEVT, new String[]{Integer.toString(UTL_ID)});
                if (curEVT.moveToFirst()) {
                    while (!curEVT.isAfterLast()) {
                        curEVT_Code = curEVT.getInt(curEVT.getColumnIndex("EVT_ID"));
                        String GuidEvt = UUID.randomUUID().toString();
                        try {
                            db.execSQL("UPDATE EVTTYPE SET    EVT_GUID = ?, " +
                                    "UTL_GUID = ? WHERE EVT_ID = ? ;", new Object[]{GuidEvt, Guid, curEVT_Code});
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                        String SelectEVS = "SELECT * FROM EVTSEQ WHERE  EVT_ID= ?;";
                        Cursor curEVS = db.rawQuery(SelectEVS, new String[]{Integer.toString(curEVT_Code)});
                        if (curEVS.moveToFirst()) {
                            while (!curEVS.isAfterLast()) {
                                curEVS_Code = curEVS.getInt(curEVS.getColumnIndex("EVS_ID"));
                                String GuidPicto = UUID.randomUUID().toString();
                                try {
                                    db.execSQL("UPDATE EVTSEQ SET    EVT_GUID = ?," +
                                            " EVS_GUID = ? " +
                                            "WHERE  EVT_ID = ? AND EVS_ID = ?;",
                                            new Object[]{GuidEvt, GuidPicto, curEVT_Code, curEVS_Code});
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                curEVS.moveToNext();
                            }
                        }

                        String SelectEVE = "SELECT * FROM EVENEMENT WHERE  EVT_ID= ?;";
                        Cursor curEVE = db.rawQuery(SelectEVE, new String[]{Integer.toString(curEVT_Code)});
                        if (curEVE.moveToFirst()) {
                            while (!curEVE.isAfterLast()) {
                                curEVE_Code = curEVE.getInt(curEVE.getColumnIndex("EVE_ID"));
                                String GuidEVE =  UUID.randomUUID().toString();
                                // EVE_ID BIGINT   PRIMARY KEY NOT NULL
                                // EVT_ID BIGINT   NOT NULL
                                // UTL_ID INTEGER  NOT NULL
                                try {
                                    // The alert must match EVE_ID, EVT_ID and UTL_ID, so an alert
                                    // whose UTL_ID differs from the sequence's owner keeps null
                                    // GUIDs.
                                    db.execSQL("UPDATE EVENEMENT SET    EVE_GUID = ?," +
                                            " EVT_GUID = ?, " +
                                            " UTL_GUID = ?  " +
                                            "WHERE  EVE_ID = ? AND EVT_ID = ? AND UTL_ID = ?;",
                                            new Object[]{GuidEVE, GuidEvt, Guid, curEVE_Code, curEVT_Code, UTL_ID});
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                curEVE.moveToNext();
                            }
                        }
                        curEVT.moveToNext();
                    }
                }
                curProfil.moveToNext();
            }
        }
    }

    /**
     * Création des données de type Horaire pour passage de 5 à 24H
     * @param db
     * @param IDProfil
     */
     void CreerHoraire24h(SQLiteDatabase db, int IDProfil){
        List<Secteur24h> lstRet = new ArrayList<>();

        int iColor = Color.GREEN;
        lstRet.add( new Secteur24h(iColor,"08:00", "12:00"));
        iColor = Color.YELLOW;
        lstRet.add( new Secteur24h(iColor,"12:00", "14:00"));
        iColor = 0xFFFF4000 ;
        lstRet.add( new Secteur24h(iColor,"14:00", "18:00"));
        iColor = 0xFFFF33CC ;
        lstRet.add( new Secteur24h(iColor,"18:00", "21:00"));
        iColor = Color.BLUE ;
        lstRet.add( new Secteur24h(iColor,"21:00", "08:00"));

    }

    /**
     * Conversion des horaires passage 5H sur 24H
     * @param arg0
     */
    void RepriseH24(SQLiteDatabase arg0){
        // Upgrade helper for step 30. For each profile, it reads the five day slots as Calendars
        // and wraps each start/end pair in a Secteur24h with a fixed colour. It stores the list as
        // JSON text in UTL_H24. The morning-to-night order of the list becomes the order of the
        // JSON array.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        String SelectProfil = "SELECT * FROM UTILISATEUR;";
        Cursor curProfil = arg0.rawQuery(SelectProfil, null);
        if (curProfil.moveToFirst()) {

            while (!curProfil.isAfterLast()) {
                // Création des listes
                List<Secteur24h> lstRet = new ArrayList<>();
                Integer UTL_ID = curProfil.getInt(curProfil.getColumnIndex("UTL_ID"));

                Calendar cMATINDEBUT = Calendar.getInstance();
                Calendar cMATINFIN = Calendar.getInstance();
                Calendar cMIDIDEBUT = Calendar.getInstance();
                Calendar cMIDIFIN = Calendar.getInstance();
                Calendar cAPRESMIDIDEBUT = Calendar.getInstance();
                Calendar cAPRESMIDIFIN = Calendar.getInstance();
                Calendar cSOIRDEBUT = Calendar.getInstance();
                Calendar cSOIRFIN = Calendar.getInstance();
                Calendar cNUITDEBUT = Calendar.getInstance();
                Calendar cNUITFIN = Calendar.getInstance();

                // A ParseException in any slot skips the whole profile, whose UTL_H24 stays null;
                // a JSONException while serialising has the same result.
                try {
                    if(curProfil.getString(curProfil.getColumnIndex("UTL_MATINDEBUT")) != null)
                        cMATINDEBUT.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_MATINDEBUT"))).getTime());
                    else
                        cMATINDEBUT = null;
                    if(curProfil.getString(curProfil.getColumnIndex("UTL_MATINFIN")) != null)
                        cMATINFIN.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_MATINFIN"))).getTime());
                    else
                        cMATINFIN = null;


                    if(curProfil.getString(curProfil.getColumnIndex("UTL_MIDIDEBUT")) != null)
                        cMIDIDEBUT.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_MIDIDEBUT"))).getTime());
                    else
                        cMIDIDEBUT = null;
                    if(curProfil.getString(curProfil.getColumnIndex("UTL_MIDIFIN")) != null)
                        cMIDIFIN.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_MIDIFIN"))).getTime());
                    else
                        cMIDIFIN = null;


                    if(curProfil.getString(curProfil.getColumnIndex("UTL_APRESMIDIDEBUT")) != null)
                        cAPRESMIDIDEBUT.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_APRESMIDIDEBUT"))).getTime());
                    else
                        cAPRESMIDIDEBUT = null;
                    if(curProfil.getString(curProfil.getColumnIndex("UTL_APRESMIDIFIN")) != null)
                        cAPRESMIDIFIN.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_APRESMIDIFIN"))).getTime());
                    else
                        cAPRESMIDIFIN = null;


                    if(curProfil.getString(curProfil.getColumnIndex("UTL_SOIRDEBUT")) != null)
                        cSOIRDEBUT.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_SOIRDEBUT"))).getTime());
                    else
                        cSOIRDEBUT = null;
                    if(curProfil.getString(curProfil.getColumnIndex("UTL_SOIRFIN")) != null)
                        cSOIRFIN.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_SOIRFIN"))).getTime());
                    else
                        cSOIRFIN = null;


                    if(curProfil.getString(curProfil.getColumnIndex("UTL_NUITDEBUT")) != null)
                        cNUITDEBUT.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_NUITDEBUT"))).getTime());
                    else
                        cNUITDEBUT = null;

                    if(curProfil.getString(curProfil.getColumnIndex("UTL_NUITFIN")) != null)
                        cNUITFIN.setTimeInMillis(sdf.parse(curProfil.getString(curProfil.getColumnIndex("UTL_NUITFIN"))).getTime());
                    else
                        cNUITFIN = null;


                    // Slots that were null reach Secteur24h as null Calendars.
                    lstRet.add(new Secteur24h(0xFF00FF00, cMATINDEBUT, cMATINFIN));
                    lstRet.add(new Secteur24h(0xFFFFFF00, cMIDIDEBUT, cMIDIFIN));
                    lstRet.add( new Secteur24h(0xFFFF4000, cAPRESMIDIDEBUT, cAPRESMIDIFIN));
                    lstRet.add( new Secteur24h(0xFFFF33CC,cSOIRDEBUT, cSOIRFIN));
                    lstRet.add( new Secteur24h(0xFF0000FF,cNUITDEBUT, cNUITFIN));

                    try {
                        arg0.execSQL("UPDATE UTILISATEUR SET    UTL_H24 = ? WHERE UTL_ID = ?",                        new Object[]{Secteur24h.getJsonArray(lstRet).toString(), UTL_ID});

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                catch (ParseException ex) {
                    ex.printStackTrace();
                }

                curProfil.moveToNext();
            }
        }
    }


    /**
     * Upserts one setting of a profile: an existing row with the same profile, group and code is
     * updated; otherwise a row is inserted. When every write goes through here, utilparam keeps
     * one row per triple. Otherwise ChargerParamsDuProfil's join would return one row per
     * duplicate.
     */
    public void enregistrerParam(String PPG_CODE,  Integer UTL_ID,String PRD_CODE,  String PRD_VALEUR) {

        Cursor c = this.getWritableDatabase().rawQuery("SELECT 1 FROM utilparam WHERE UTL_ID = ? AND PPG_CODE = ? AND  PRD_CODE = ?",
                new String[] {Integer.toString(UTL_ID) , PPG_CODE, PRD_CODE});
        // getCount runs the query; any count above zero means the row exists.
        if(c.getCount() > 0){
            // Mode modification
            Log.d("BD", "enregistrerParam: UPDATE");
            // SQLiteOpenHelper keeps the database it opened and returns it from each
            // getWritableDatabase call, so the check and the write use the same database.
            this.getWritableDatabase().execSQL("UPDATE utilparam set " +
                            "PRD_VALEUR  = ? " +
                            "WHERE PPG_CODE  = ? " +
                            "AND  PRD_CODE = ? AND UTL_ID = ?",
                    new Object[]{PRD_VALEUR,PPG_CODE,PRD_CODE,UTL_ID});

        }
        else{
            Log.d("BD", "enregistrerParam: INSERT");
            this.getWritableDatabase().execSQL("INSERT INTO utilparam (UTL_ID, PPG_CODE, PRD_CODE, PRD_VALEUR) VALUES (?,?,?,?)",
                    new Object[]{UTL_ID,PPG_CODE,PRD_CODE, PRD_VALEUR});

        }
        c.close();
    }
}
