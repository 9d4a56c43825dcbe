/*
 * Maps rows of the SQLite EVENEMENT table to Alerte objects and writes them back. It also holds
 * the DDL: the full creation statement plus ALTER/UPDATE statements that add later columns and
 * backfill their values. Reads go through the two fetchAllByProfileId overloads. Both walk a
 * cursor from its first row through fromCursor and return null when nothing matches. One overload
 * joins EVTTYPE and resolves Sequence objects from a caller map; the other reads the table alone.
 * createAlerteWithId inserts one row, then asks each AOP of the alert to save itself. Date columns
 * are text in the dateFormat pattern, so writing and reading must use the same pattern.
 */
package com.application.taf.wear.commun.bdd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.application.taf.wear.commun.planification.AlerteBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TableAlerte {
    public static final String TABLE_NAME = "EVENEMENT";
    public static final String COLUMN_PROFIL_ID = "";
    /**
     * Each ALTER adds one column to an existing table. In SQLite, rows that already exist get NULL
     * in an added column with no default, which is why some ALTERs are paired with an UPDATE that
     * backfills them.
     */
    public static final String SQL_ALTER_1_VERS_2 ="ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_MESSAGE\" STRING";

    public static final String SQL_ALTER_2 ="ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_SYNOPTE\" BIT";
    /**
     * Backfills EVE_SYNOPTE to 1 so older rows read back through the == 1 test in fromCursor as
     * present, not absent.
     */
    public static final String SQL_UPDATE_2 = "UPDATE EVENEMENT SET EVE_SYNOPTE = 1;";



    public static final String SQL_ALTER_2_3 ="ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_DELAI\" INT";
    /**
     * Existing rows get a delay of 0 rather than NULL.
     */
    public static final String SQL_UPDATE_3 =  "UPDATE EVENEMENT SET EVE_DELAI = 0;";

    public static final String SQL_ALTER_4 =       "ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_VER\" INT";
    public static final String SQL_ALTER_5_00 =     "ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVE_GUID\" STRING";
    /**
     * EVT_GUID and UTL_GUID are read back by fromCursor into the sequence and profile UUIDs of the
     * alert.
     */
    public static final String SQL_ALTER_5_01 =     "ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"EVT_GUID\" STRING";
    public static final String SQL_ALTER_5_02 =     "ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"UTL_GUID\" STRING";

    public static final String SQL_ALTER_6_00 = "ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_TYPOCC\" STRING";
    /**
     * Every row that existed before this column is marked with the occurrence type
     * 'WeekScheduler'.
     */
    public static final String SQL_ALTER_6_01 =  "UPDATE EVENEMENT SET ALT_TYPOCC = 'WeekScheduler';";
    public static final String SQL_ALTER_6_02 = "ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_JOURDT\" DATETIME";
    public static final String SQL_ALTER_6_03 = "ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_JOURDELAI\" INT";

    public static final String SQL_ALTER_7_00 =   "ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_SON\" BIT";
    /**
     * Older rows read back with sound on, because fromCursor tests ALT_SON == 1.
     */
    public static final String SQL_UPDATE_7_01 =     "UPDATE  EVENEMENT SET ALT_SON = 1";

    public static final String SQL_ALTER_8_00 =   "ALTER TABLE \"main\".\"EVENEMENT\" ADD COLUMN \"ALT_SemaineType\" INT";
    /**
     * Backfills the week type with 0, the same value fromCursor passes to SemaineType.
     */
    public static final String SQL_UPDATE_8_01 =    "UPDATE  EVENEMENT SET ALT_SemaineType = 0";


    /**
     * Schema for a new database. It already contains every column that the ALTER statements above
     * add, so a table created from it needs none of them.
     */
    public static final String SQL_CREATION = "CREATE TABLE "+TABLE_NAME+" (\n" +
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
            "    EVE_DTMAJ           DATETIME,\n"+
            "    EVE_DELAI           INT,\n" +
            "    EVE_GUID            STRING,\n" +
            "       EVT_GUID            STRING,\n" +
            "       UTL_GUID            STRING, \n"+
            "    ALT_TYPOCC          STRING,\n"+
            "    ALT_JOURDT          DATETIME,\n"+
            "     ALT_SON             BIT,\n"+
            "     ALT_JOURDELAI       INT,\n"+
            "     ALT_SemaineType     INT\n"+
            " );";

    /**
     * Database helper; each method asks it for a readable or writable database at call time
     * instead of keeping one.
     */
    private BddSqlite bdd;

    /**
     * Shared pattern for EVE_DTDEBUT and ALT_JOURDT on both write and read. Precision is one
     * minute: a time of 07:30:45 is stored as "07:30" and parsed back as 07:30:00.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public TableAlerte(BddSqlite bdd) {
        this.bdd = bdd;
    }

    /**
     * Joins EVTTYPE to bring EVT_MESSAGE, the fallback message. The argument is compared with
     * UTL_ID. The caller owns the returned cursor and must close it.
     */
    public Cursor fetchCursorAllByProfilId(int userId ) {
        SQLiteDatabase db = bdd.getReadableDatabase();

        // userId is concatenated after Integer.toString, so only digits and a minus sign reach the
        // SQL. The INNER JOIN drops any alert whose EVT_ID has no row in EVTTYPE.
        String  sql = "SELECT E.*, T.EVT_MESSAGE FROM EVENEMENT " +
                " E INNER JOIN EVTTYPE T ON E.EVT_ID = T.EVT_ID" +
                " WHERE E.UTL_ID = "+Integer.toString(userId)+";";
        return db.rawQuery(sql,null);
    }
    /**
     * Builds one Alerte from the row the cursor is on; the caller positions the cursor. Columns
     * looked up with getColumnIndex yield -1 when absent. The four ALT_ columns use
     * getColumnIndexOrThrow, so a cursor lacking them fails with IllegalArgumentException before
     * any value is read. Date parse failures propagate to the caller.
     */
    public Alerte fromCursor(Cursor cursor, HashMap<String,Sequence> sequences) throws Exception {
        AlerteBuilder builder = new AlerteBuilder();
        int id = cursor.getColumnIndex("EVE_ID");
        int debut = cursor.getColumnIndex("EVE_DTDEBUT");
        int sequence = cursor.getColumnIndex("EVT_ID");
        int lundi = cursor.getColumnIndex("EVE_VALABLELUNDI");
        int mardi = cursor.getColumnIndex("EVE_VALABLEMARDI");
        int mercredi = cursor.getColumnIndex("EVE_VALABLEMERCREDI");
        int jeudi = cursor.getColumnIndex("EVE_VALABLEJEUDI");
        int vendredi = cursor.getColumnIndex("EVE_VALABLEVENDREDI");
        int samedi = cursor.getColumnIndex("EVE_VALABLESAMEDI");
        int dimanche = cursor.getColumnIndex("EVE_VALABLEDIMANCHE");
        int actif = cursor.getColumnIndex("EVE_ACTIF");
        int message = cursor.getColumnIndex("EVE_MESSAGE");
        int messageSeq = cursor.getColumnIndex("EVT_MESSAGE");
        int Presence = cursor.getColumnIndex("EVE_SYNOPTE");
        int Son = cursor.getColumnIndex("ALT_SON");
        int delai = cursor.getColumnIndex("EVE_DELAI");
        int version = cursor.getColumnIndex("EVE_VER");
        int Guid = cursor.getColumnIndex("EVE_GUID");
        int PourMoi = cursor.getColumnIndexOrThrow("ALT_TYPOCC");
        int JourFixe = cursor.getColumnIndexOrThrow("ALT_JOURDT");
        int JourDelai = cursor.getColumnIndexOrThrow("ALT_JOURDELAI");
        int TypeSemaine = cursor.getColumnIndexOrThrow("ALT_SemaineType");

        // Bit columns become booleans through == 1, so 0 and any other value give false.
        builder
                .id(cursor.getInt(id))
                .debut(dateFormat.parse(cursor.getString(debut)).getTime())
                .sequence(sequences.get(cursor.getString(sequence)))

                .ValableLundi(cursor.getInt(lundi)==1)
                .ValableMardi(cursor.getInt(mardi)==1)
                .ValableMercredi(cursor.getInt(mercredi)==1)
                .ValableJeudi(cursor.getInt(jeudi)==1)
                .ValableVendredi(cursor.getInt(vendredi)==1)
                .ValableSamedi(cursor.getInt(samedi)==1)
                .ValableDimanche(cursor.getInt(dimanche)==1)
                .Actif(cursor.getInt(actif)==1)
                .PresenceDansSynopte(cursor.getInt(Presence)==1)
                .SonActif(cursor.getInt(Son)==1)
                .Delai(cursor.getInt(delai))
                .version(cursor.getInt(version))
                .Guid(cursor.getString(Guid))
                .typeOccurence(cursor.getString(PourMoi));
        // A NULL fixed day becomes 0 on the builder instead of a parsed time.
        if(!cursor.isNull(JourFixe)) {
            builder.dateFixe(dateFormat.parse(cursor.getString(JourFixe)).getTime());
        }
        else{
            builder.dateFixe(0);
        }

        if(!cursor.isNull(JourDelai)) {
            builder.delaiFixe(cursor.getInt(JourDelai));
        }
        else{
            builder.delaiFixe(0);
        }
        builder.SemaineType(cursor.getInt(TypeSemaine));
        // Message propre à l'alerte, sinon celui de la séquence
        if(cursor.isNull(message)){
            // EVT_MESSAGE exists here only because fetchCursorAllByProfilId joins EVTTYPE.
            builder.Message(cursor.getString(messageSeq));
        }else {
            builder.Message(cursor.getString(message));
        }
        // Profile and sequence ids and GUIDs are set on the built object through setters, not
        // through the builder.
        Alerte alerte = builder.construire();


        int colUser = cursor.getColumnIndexOrThrow("UTL_ID");


        int colUtlGuid = cursor.getColumnIndexOrThrow("UTL_GUID");
        int colSeq = cursor.getColumnIndexOrThrow("EVT_ID");
        int colSeqGuid = cursor.getColumnIndexOrThrow("EVT_GUID");


        // The id setters are skipped for NULL columns, while the GUID setters always run and
        // receive null for a NULL column.
        if(!cursor.isNull(colUser))
            alerte.setProfilId(cursor.getInt(colUser));
        alerte.setProfilUUID(cursor.getString(colUtlGuid));
        if(!cursor.isNull(colSeq))
            alerte.setSequenceId(cursor.getInt(colSeq));
        alerte.setSequenceUUID(cursor.getString(colSeqGuid));
        return alerte;
    }
    /**
     * Returns null, not an empty list, when the profile has no rows, so callers must check for
     * null. try-with-resources closes the cursor even when fromCursor throws partway; the partial
     * list is then lost.
     */
    public List<Alerte> fetchAllByProfileId(int userId, HashMap<String,Sequence> sequences ) throws Exception{

        try(Cursor cursor = fetchCursorAllByProfilId(userId)){
            if(cursor.moveToFirst()){
                List<Alerte> list = new ArrayList<>();
                do{
                    list.add(fromCursor(cursor, sequences));
                }while (cursor.moveToNext());
                return list;
            } else
                return null;
        }

    }

    /**
     * Same shape as the overload above, but it queries EVENEMENT alone with a bound parameter.
     * With no join there is no EVT_MESSAGE column, and no Sequence object is attached to the
     * alerts.
     */
    public List<Alerte> fetchAllByProfileId(int userId ) throws Exception{
        SQLiteDatabase db = bdd.getReadableDatabase();
        String selection = "UTL_ID = ?";
        String[] args = new String[]{Integer.toString(userId)};

        // Passing null for the columns selects all of them, which includes every column that the
        // private fromCursor resolves.
        try(Cursor cursor = db.query(TABLE_NAME, null, selection, args, null, null, null)){
            if(cursor.moveToFirst()){
                List<Alerte> list = new ArrayList<>();
                do{
                    list.add(fromCursor(cursor));
                }while (cursor.moveToNext());
                return list;
            } else
                return null;
        }

    }

    /**
     * Variant of the public fromCursor with no sequence lookup. It tolerates a cursor without
     * EVT_MESSAGE, and it sets SemaineType inside the builder chain.
     */
    private Alerte fromCursor(Cursor cursor) throws Exception{
        AlerteBuilder builder = new AlerteBuilder();
        int id = cursor.getColumnIndex("EVE_ID");
        int debut = cursor.getColumnIndex("EVE_DTDEBUT");
        int sequence = cursor.getColumnIndex("EVT_ID");
        int lundi = cursor.getColumnIndex("EVE_VALABLELUNDI");
        int mardi = cursor.getColumnIndex("EVE_VALABLEMARDI");
        int mercredi = cursor.getColumnIndex("EVE_VALABLEMERCREDI");
        int jeudi = cursor.getColumnIndex("EVE_VALABLEJEUDI");
        int vendredi = cursor.getColumnIndex("EVE_VALABLEVENDREDI");
        int samedi = cursor.getColumnIndex("EVE_VALABLESAMEDI");
        int dimanche = cursor.getColumnIndex("EVE_VALABLEDIMANCHE");
        int actif = cursor.getColumnIndex("EVE_ACTIF");
        int message = cursor.getColumnIndex("EVE_MESSAGE");
        int messageSeq = cursor.getColumnIndex("EVT_MESSAGE");
        int Presence = cursor.getColumnIndex("EVE_SYNOPTE");
        int Son = cursor.getColumnIndex("ALT_SON");
        int delai = cursor.getColumnIndex("EVE_DELAI");
        int version = cursor.getColumnIndex("EVE_VER");
        int Guid = cursor.getColumnIndex("EVE_GUID");
        int PourMoi = cursor.getColumnIndexOrThrow("ALT_TYPOCC");
        int JourFixe = cursor.getColumnIndexOrThrow("ALT_JOURDT");
        int JourDelai = cursor.getColumnIndexOrThrow("ALT_JOURDELAI");
        int TypeSemaine = cursor.getColumnIndexOrThrow("ALT_SemaineType");



        builder
                .id(cursor.getInt(id))
                .debut(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(cursor.getString(debut)).getTime())

                .ValableLundi(cursor.getInt(lundi)==1)
                .ValableMardi(cursor.getInt(mardi)==1)
                .ValableMercredi(cursor.getInt(mercredi)==1)
                .ValableJeudi(cursor.getInt(jeudi)==1)
                .ValableVendredi(cursor.getInt(vendredi)==1)
                .ValableSamedi(cursor.getInt(samedi)==1)
                .ValableDimanche(cursor.getInt(dimanche)==1)
                .Actif(cursor.getInt(actif)==1)
                .PresenceDansSynopte(cursor.getInt(Presence) == 1)
                .SonActif(cursor.getInt(Son)==1)
                .Delai(cursor.getInt(delai))
                .version(cursor.getInt(version))
                .Guid(cursor.getString(Guid))
                .typeOccurence(cursor.getString(PourMoi))
                .SemaineType(cursor.getInt(TypeSemaine));
        if(!cursor.isNull(JourFixe)) {
            builder.dateFixe(dateFormat.parse(cursor.getString(JourFixe)).getTime());
        }
        else{
            builder.dateFixe(0);
        }

        if(!cursor.isNull(JourDelai)) {
            builder.delaiFixe(cursor.getInt(JourDelai));
        }
        else{
            builder.delaiFixe(0);
        }
        // Message propre à l'alerte, sinon celui de la séquence
        if(cursor.isNull(message)){
            // getColumnIndex returns -1 when EVT_MESSAGE is not in the cursor, as with the plain
            // table query. An alert without its own message then gets null instead of reading an
            // invalid column.
            builder.Message(messageSeq != -1 ? cursor.getString(messageSeq) : null);
        }else {
            builder.Message(cursor.getString(message));
        }
        Alerte alerte = builder.construire();
        int colUser = cursor.getColumnIndexOrThrow("UTL_ID");
        int colUtlGuid = cursor.getColumnIndexOrThrow("UTL_GUID");
        int colSeq = cursor.getColumnIndexOrThrow("EVT_ID");
        int colSeqGuid = cursor.getColumnIndexOrThrow("EVT_GUID");

        if(!cursor.isNull(colUser))
            alerte.setProfilId(cursor.getInt(colUser));
        alerte.setProfilUUID(cursor.getString(colUtlGuid));
        if(!cursor.isNull(colSeq))
            alerte.setSequenceId(cursor.getInt(colSeq));
        alerte.setSequenceUUID(cursor.getString(colSeqGuid));

        return alerte;
    }

    /**
     * Deletes every row of EVENEMENT, since the where clause is null; the deleted count is
     * discarded.
     */
    public void clearTable() {
        SQLiteDatabase db = bdd.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Sauvegarde l'alarme puis toutes les AOP liées.
     * @param user le profil auquel appartient cette alarme
     * @param evenement l'alarme à sauvegarder
     */
    public void createAlerteWithId(Integer user, Alerte evenement) throws Exception {
        ContentValues values = new ContentValues();
        values.put("EVE_ID", evenement.getId());
        values.put("EVT_ID", evenement.getSequenceId());
        values.put("UTL_ID", evenement.getProfilId());
        // EVE_DTDEBUT is NOT NULL in SQL_CREATION, so a null start date is written as NULL here
        // and then makes the insert throw.
        if(evenement.getDebut()!=null) {
            values.put("EVE_DTDEBUT", dateFormat.format(evenement.getDebut().getTime()));
        }
        else{
            values.putNull("EVE_DTDEBUT");
        }
        values.putNull("EVE_DTFIN");
        // Frequency is always written as 1 DAYS; neither fromCursor reads these two columns back,
        // and the active days come from the weekday flags.
        values.put("EVE_FREQUENCEVALEUR", 1);
        values.put("EVE_FREQUENCEUNITE", "DAYS");
        // Booleans are stored as 1 or 0 to match the == 1 tests in fromCursor.
        values.put("EVE_VALABLELUNDI", (evenement.is_EstActifLundi() ? 1 : 0));
        values.put("EVE_VALABLEMARDI", (evenement.is_EstActifMardi() ? 1 : 0));
        values.put("EVE_VALABLEMERCREDI", (evenement.is_EstActifMercredi() ? 1 : 0));
        values.put("EVE_VALABLEJEUDI", (evenement.is_EstActifJeudi() ? 1 : 0));
        values.put("EVE_VALABLEVENDREDI", (evenement.is_EstActifVendredi() ? 1 : 0));
        values.put("EVE_VALABLESAMEDI", (evenement.is_EstActifSamedi() ? 1 : 0));
        values.put("EVE_VALABLEDIMANCHE", (evenement.is_EstActifDimanche() ? 1 : 0));
        values.put("EVE_ACTIF", (evenement.is_EstActif() ? 1 : 0));
        values.put("EVE_VER", evenement.getVersion());
        // getPresence24 is stored in EVE_SYNOPTE, which fromCursor reads back as
        // PresenceDansSynopte.
        values.put("EVE_SYNOPTE", (evenement.getPresence24() ? 1 : 0));
        values.put("ALT_SON", (evenement.isSonActif() ? 1 : 0));
        values.put("EVE_MESSAGE", evenement.getMessage());
        // Creation and update times are always left NULL, and nothing in this class reads them.
        values.putNull("EVE_DTCREA");
        values.putNull("EVE_DTMAJ");
        values.put("EVE_DELAI", evenement.getDelai());
        values.put("EVE_GUID", evenement.Guid());
        values.put("EVT_GUID", evenement.getSequenceUUID());
        values.put("UTL_GUID", evenement.getProfilUUID());
        values.put("ALT_TYPOCC", evenement.getTypeOccurence());
        // Unlike EVE_DTDEBUT, there is no null branch here, so getDateJourFixe() must return an
        // object or this line throws.
        values.put("ALT_JOURDT", dateFormat.format(evenement.getDateJourFixe().getTime()));
        values.put("ALT_JOURDELAI", evenement.getDelaiJourFixe());
        values.put("ALT_SemaineType", evenement.getTypeSemaine());
        // The local variable shadows the field, which is why the helper is reached through
        // this.bdd, both here and when passed to the AOPs.
        SQLiteDatabase bdd=this.bdd.getWritableDatabase();
        bdd.insertOrThrow(TABLE_NAME, null, values);

        // A null or empty AOP map skips the loop. Otherwise each AOP receives the helper plus the
        // alert's ids and GUIDs as parent keys.
        if (evenement.getAOPs() != null && evenement.getAOPs().size() > 0) {

            for (AOP aop : evenement.getAOPs().values()
                    ) {
                // getVersion().intValue() unboxes, so a null version throws here, after the alert
                // row has already been inserted.
                aop.Enregistrer(this.bdd,evenement.getProfilId(), evenement.getSequenceId(), evenement.getId(),
                        evenement.getProfilUUID(), evenement.getSequenceUUID(),evenement.Guid(),evenement.getVersion().intValue());
            }
        }
    }
}
