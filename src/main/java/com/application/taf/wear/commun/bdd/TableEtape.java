package com.application.taf.wear.commun.bdd;

import android.content.ContentValues;
import android.database.Cursor;

import com.application.taf.wear.commun.Metier.Etape;

import java.util.ArrayList;
import java.util.List;

/**
 * Support de la table EVTSEQ
 */
public class TableEtape {
    private BddSqlite bdd;

    public static final String TABLE_NAME = "EVTSEQ";
    public static final String COLUMN_SEQUENCE_ID = "EVT_ID";
    public static final String COLUMN_ID = "EVS_ID";
    public static final String COLUMN_ORDER = "EVS_NOORD";

    /**
     * Fresh installs get every column here, and the SQL_ALTER_* statements bring older schemas to
     * the same shape. ADD COLUMN fails if the column already exists, so each alter applies only to
     * a schema created before that column. SQL_ALTER_9_1, 9_2 and 9_3 must run in that order,
     * because dropping before copying loses every step. CREATE TABLE AS keeps only the columns it
     * lists.
     */
    public static final String SQL_CREATION = "CREATE TABLE " + TABLE_NAME + "(\n" +
            "    " + COLUMN_ID + "         INTEGER,\n" +
            "    " + COLUMN_SEQUENCE_ID + "         BIGINT (0),\n" +
            "    " + COLUMN_ORDER + "      INTEGER,\n" +
            "    EVS_PATHIMG    STRING,\n" +
            "    EVS_IMGMD5     STRING,\n" +
            "    EVS_TXT        STRING,\n" +
            "    EVS_DUREE      BIGINT,\n" +
            "    EVS_SON        STRING,\n" +
            "    EVS_SONMD5     STRING,\n" +
            "    EVS_VER        INTEGER,\n" +
            "    EVT_GUID       STRING,\n" +
            "    EVS_GUID       STRING\n" +
            ");";

    /**
     * Ajoute le chemin de l'image
     */
    public static final String SQL_ALTER_7 = "ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_PATHIMG\" STRING";
    /**
     * Ajoute le champ durée
     * */
    public static final String SQL_ALTER_1_VERS_2 = "ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_DUREE\" BIGINT";

    /**
     * Copie les colonnes conservées dans une table temporaire
     */
    public static final String SQL_ALTER_9_1 = "CREATE TABLE EVTSEQ_tmp AS SELECT EVS_ID, EVT_ID, EVS_NOORD, EVS_PATHIMG, EVS_TXT, EVS_DUREE, EVS_SON   FROM EVTSEQ;";
    /**
     * Supprime l'ancienne table
     */
    public static final String SQL_ALTER_9_2 = "DROP TABLE EVTSEQ ;";
    /**
     * Renomme la table temporaire
     */
    public static final String SQL_ALTER_9_3 = "ALTER TABLE EVTSEQ_tmp RENAME TO EVTSEQ ;";


    /**
     * Stocke le MD5 du fichier correspondant à l'image
     */
    public static final String SQL_ALTER_10_1 = "ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_IMGMD5\" STRING";
    /**
     * Stocke le MD5 du fichier correspondant au son
     */
    public static final String SQL_ALTER_10_2 = "ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_SONMD5\" STRING";
    /**
     * Ajoute le champ version
     * */
    public static final String SQL_ALTER_11 = "ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_VER\" INTEGER";

    /**
     * Nouveau champ correspondant à FK pour les séquences
     */
    public static final String SQL_ALTER_12_00 = "ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVT_GUID\" STRING";

    /**
     * Nouveau champ identifiant l'étape
     */
    public static final String SQL_ALTER_12_01 = "ALTER TABLE \"main\".\"EVTSEQ\" ADD COLUMN \"EVS_GUID\" STRING";

    public TableEtape(BddSqlite bdd) {
        this.bdd = bdd;
    }

    /**
     * Renvoi les étapes d'une séquence donnée, triées par ordre
     * @param sequenceId identifiant de la séquence
     * @return la requete de sélection
     */
    protected Cursor fetchAllBySequenceId(int sequenceId) {
        // Rows come back ordered by EVS_NOORD. The id is bound as text and compared with EVT_ID.
        return bdd.getReadableDatabase().query(TABLE_NAME, null, COLUMN_SEQUENCE_ID + " = ? ", new String[]{Integer.toString(sequenceId)}, null, null, COLUMN_ORDER);
    }

    /**
     * Crée un objet étape à partir des informations de la base de donnée
     * @param cursor occurence de la base de donnée lue
     * @return L'objet étape
     */
    protected Etape fromCursor(Cursor cursor){
        Etape etape = new Etape(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER)),
                cursor.getString(cursor.getColumnIndex("EVS_TXT")),
                cursor.getString(cursor.getColumnIndex("EVS_SON")),
                cursor.getString(cursor.getColumnIndex("EVS_PATHIMG")),
                cursor.getInt(cursor.getColumnIndex("EVS_DUREE")),
                cursor.getString(cursor.getColumnIndex("EVS_IMGMD5")),
                cursor.getString(cursor.getColumnIndex("EVS_SONMD5")),
                cursor.getInt(cursor.getColumnIndex("EVS_VER")),
                cursor.getString(cursor.getColumnIndex("EVS_GUID")));

        // getColumnIndexOrThrow raises an exception if the cursor lacks the column, instead of
        // returning -1.
        final int indexId = cursor.getColumnIndexOrThrow(COLUMN_SEQUENCE_ID);
        final int indexUUID = cursor.getColumnIndexOrThrow("EVT_GUID");

        // getInt returns 0 for NULL, so the sequence id is set only when a value is present.
        // Otherwise the Etape keeps whatever it already holds.
        if (!cursor.isNull(indexId) )
            etape.setSequenceId(cursor.getInt(indexId));

        etape.setSequenceUUID(cursor.getString(indexUUID));

        return etape;

    }

    /**
     * Sélectionne les étapes d'une séquence
     * @param idSequence identifiant de la séquence
     * @return Liste des étapes de la séquence, null si aucune
     */
    public List<Etape> fetchAllBySequenceId(String idSequence) {
        // idSequence must be a decimal integer, otherwise parseInt throws NumberFormatException
        // before any query runs. The cursor closes when the block ends, even on error.
        try(Cursor cursor = fetchAllBySequenceId(Integer.parseInt(idSequence))) {
            // The result stays null, not an empty list, when the sequence has no steps, so callers
            // must check for null.
            List<Etape> list = null;

            if (cursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    final Etape etape = fromCursor(cursor);
                    list.add(etape);
                } while (cursor.moveToNext());
            }
            return list;
        }
    }

    /**
     * Efface le contenu de la table
     */
    public void clearTable(){
        // This removes every row but keeps the table and its schema.
        bdd.getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    /**
     * Insertion des informations dans la table
     * @param etape étape à intégrer
     * @throws Exception si une erreur d'écriture intervient
     */
    public void create(Etape etape) throws Exception {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_ID, etape.getID());
        values.put(COLUMN_ORDER, etape.get_Noord());
        values.put("EVS_TXT", etape.getLabel());
        values.put("EVS_SON", etape.getSoundPath());
        values.put("EVS_PATHIMG", etape.getImagePath());
        values.put("EVS_DUREE", etape.getDuration());
        values.put("EVS_IMGMD5", etape.getImageFileHash());
        values.put("EVS_SONMD5", etape.getSoundFileHash());
        values.put("EVS_VER", etape.getVersion());
        values.put("EVS_GUID", etape.Guid());
        values.put(COLUMN_SEQUENCE_ID, etape.getSequenceId());
        values.put("EVT_GUID", etape.getSequenceUUID());
        // The table has no key or unique constraint, so inserting the same step twice stores two
        // rows. insertOrThrow raises SQLException on failure instead of returning -1.
        bdd.getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
    }

}
