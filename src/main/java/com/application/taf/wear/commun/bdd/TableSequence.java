/*
 * Maps rows of the EVTTYPE table to Sequence objects and back, and keeps the creation SQL together
 * with the ALTER steps that bring older tables up to the current columns.
 * fetchAllSequenceByProfileId queries one profile's rows and turns each into a Sequence with
 * fromCursor. It then loads that sequence's steps from the step table, reached through the shared
 * BddSqlite, and sorts them by order number. createSequenceWithId writes the same columns back
 * under a caller-chosen id, and clearTable empties the table.
 */
package com.application.taf.wear.commun.bdd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TableSequence {
    /************************************************/
    /**                   EVTTYPE                   */
    /************************************************/

    public static final String TABLE_NAME = "EVTTYPE";


    // Table creation sql statement
    public static final String SQL_CREATION = "CREATE TABLE " + TABLE_NAME + " (\n" +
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
            "    UTL_GUID       STRING," +
            "    SEQ_VISIBLEUSR INTEGER, " +
            "    SEQ_CATEGORIE  STRING, " +
            "    SEQ_TRANSAUTO  INTEGER " +
            ");";



    /**
     * Has no WHERE clause, so it marks every row visible, including rows that already held a
     * value; SQL_UPDATE_02 likewise turns automatic transition off on every row.
     */
    public static final String SQL_UPDATE_01 = "UPDATE " + TABLE_NAME +" SET SEQ_VISIBLEUSR=1";
    public static final String SQL_UPDATE_02 = "UPDATE " + TABLE_NAME +" SET SEQ_TRANSAUTO=0";


    // evolution de version 1 à 2
    public static final String SQL_ALTER_1_VERS_2 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"EVT_LIEU\" STRING";

    public static final String COLUMN_PROFIL_ID = "UTL_ID";
    public static final String COLUMN_ID = "EVT_ID";
    public static final String SQL_ALTER_7 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"EVT_PATHIMG\" STRING";
    public static final String SQL_ALTER_8 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"" + COLUMN_PROFIL_ID + "\" INTEGER";
    /**
     * Steps 9_1, 9_2 and 9_3 rebuild the table and must run in that order: copy, drop, then
     * rename. The copy keeps only the seven listed columns and their data.
     */
    public static final String SQL_ALTER_9_1 = "CREATE TABLE EVTTYPE_tmp AS SELECT " + COLUMN_ID + ", " + COLUMN_PROFIL_ID + ", EVT_TITRE, EVT_MESSAGE," +
            "EVT_PATHIMG,EVT_SON, EVT_LIEU    FROM " + TABLE_NAME + ";";
    public static final String SQL_ALTER_9_2 = "DROP  TABLE " + TABLE_NAME + " ;";
    public static final String SQL_ALTER_9_3 = "ALTER TABLE EVTTYPE_tmp RENAME TO " + TABLE_NAME + " ;";

    /**
     * Each ADD COLUMN here adds a column that SQL_CREATION already declares, so these steps suit
     * only tables created before that column existed; on a table that already has the column,
     * SQLite rejects the statement as a duplicate column.
     */
    public static final String SQL_ALTER_10_1 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"EVT_IMGMD5\" STRING";
    public static final String SQL_ALTER_10_2 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"EVT_SONMD5\" STRING";

    public static final String SQL_ALTER_11 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"EVT_VER\" INTEGER";

    public static final String SQL_ALTER_12_00 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"UTL_GUID\" STRING";
    public static final String SQL_ALTER_12_01 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"EVT_GUID\" STRING";

    public static final String SQL_ALTER_14 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"EVT_NFC\" STRING";


    public static final String SQL_ALTER_15 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"SEQ_VISIBLEUSR\" INTEGER";

    public static final String SQL_ALTER_16 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"SEQ_CATEGORIE\" STRING";

    public static final String SQL_ALTER_17 = "ALTER TABLE \"main\".\"" + TABLE_NAME + "\" ADD COLUMN \"SEQ_TRANSAUTO\" INTEGER";


    /**
     * Shared helper that supplies the readable and writable database handles and the step table
     * used while loading sequences.
     */
    private BddSqlite bdd;


    public TableSequence(BddSqlite bddSqlite) {
        this.bdd = bddSqlite;
    }

    /**
     * Runs the same profile filter as fetchAllSequenceByProfileId but returns the raw cursor,
     * which the caller must close.
     */
    protected Cursor fetchByAllByProfilId(int profilId) {
        return bdd.getReadableDatabase().query(TABLE_NAME
                , null
                , COLUMN_PROFIL_ID + " = ? "
                , new String[]{Integer.toString(profilId)}
                , null, null, null);

    }

    /**
     * Reads the row the cursor currently points at, so the caller must have moved it onto a row
     * that holds all the listed columns; the query methods here pass null columns, which selects
     * every column.
     */
    protected Sequence fromCursor(Cursor curs) {
        Sequence uneSequence = new Sequence(
                curs.getInt(curs.getColumnIndex("EVT_ID"))
                , curs.getString(curs.getColumnIndex("EVT_TITRE"))
                , curs.getString(curs.getColumnIndex("EVT_MESSAGE"))
                , curs.getString(curs.getColumnIndex("EVT_SON"))
                , curs.getString(curs.getColumnIndex("EVT_PATHIMG"))
                , curs.getString(curs.getColumnIndex("EVT_LIEU"))
                , curs.getString(curs.getColumnIndex("EVT_IMGMD5"))
                , curs.getString(curs.getColumnIndex("EVT_SONMD5"))
                , curs.getInt(curs.getColumnIndex("EVT_VER"))
                , curs.getString(curs.getColumnIndex("EVT_GUID"))
                , curs.getString(curs.getColumnIndex("EVT_NFC"))
                , curs.getInt(curs.getColumnIndex("SEQ_VISIBLEUSR"))
                , curs.getString(curs.getColumnIndex("SEQ_CATEGORIE"))
                , curs.getInt(curs.getColumnIndex("SEQ_TRANSAUTO")));
        // The profile id is set only when the column is not NULL, so rows from before UTL_ID was
        // added keep the Sequence's own default.
        if (!curs.isNull(curs.getColumnIndex(TableSequence.COLUMN_PROFIL_ID))) {
            uneSequence.setProfilId(curs.getInt(curs.getColumnIndex(TableSequence.COLUMN_PROFIL_ID)));
        }
        uneSequence.setProfilUUID(curs.getString(curs.getColumnIndex("UTL_GUID")));
        return uneSequence;
    }

    /**
     * Returns null, not an empty list, when the profile has no rows. A sequence whose step query
     * finds nothing never gets setEtapes called.
     */
    public List<Sequence> fetchAllSequenceByProfileId(int idProfil) throws Exception {

        List<Sequence> listeSequence = null;
        Cursor curseurEvenement = null;
        curseurEvenement = bdd.getReadableDatabase().query(TABLE_NAME
                , null
                , COLUMN_PROFIL_ID + " = ? "
                , new String[]{Integer.toString(idProfil)}
                , null, null, null);
        // The try starts after the query, so a failing query leaves no cursor to close; the outer
        // finally closes the sequence cursor even when step loading throws.
        try {
            if (curseurEvenement.moveToFirst()) {
                listeSequence = new ArrayList<>();

                do {
                    Sequence uneSequence = fromCursor(curseurEvenement);
                    listeSequence.add(uneSequence);

                    // recherche des etapes de la séquence
                    Cursor etapesSequences = null;
                    // Each sequence opens its own step cursor, and this inner finally closes it
                    // before the next row is read.
                    try {
                        etapesSequences = bdd.getTableEtape().fetchAllBySequenceId(uneSequence.get_Code());
                        List<Etape> etapes = null;
                        if (etapesSequences.moveToFirst()) {
                            etapes = new ArrayList<>();
                            do {
                                Etape etape = bdd.getTableEtape().fromCursor(etapesSequences);
                                etapes.add(etape);
                            } while (etapesSequences.moveToNext());
                            // Orders steps by ascending get_Noord: steps numbered 3, 1, 2 come out
                            // as 1, 2, 3. The subtraction is negative when o1 comes first.
                            Collections.sort(etapes, new Comparator<Etape>() {
                                @Override
                                public int compare(Etape o1, Etape o2) {
                                    return o1.get_Noord() - o2.get_Noord();
                                }
                            });
                            uneSequence.setEtapes(etapes);
                        }
                    } finally {
                        if (etapesSequences != null)
                            etapesSequences.close();
                    }

                } while (curseurEvenement.moveToNext());
            }
        } finally {
            if (curseurEvenement != null) {
                curseurEvenement.close();
            }
        }
        return listeSequence;
    }

    /**
     * Deletes all rows but keeps the table and its columns.
     */
    public void clearTable() {
        SQLiteDatabase db = bdd.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Stores the booleans as 1 or 0, which fromCursor reads back with getInt. insertOrThrow raises
     * an SQLException when the insert fails, for example when sequenceId collides with an existing
     * EVT_ID.
     */
    public void createSequenceWithId(int sequenceId, Sequence sequence) throws Exception {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, sequenceId);
        values.put("EVT_TITRE", sequence.get_Titre());
        values.put("EVT_MESSAGE", sequence.get_Detail());
        values.put("EVT_SON", sequence.getCheminSon());
        values.put("EVT_PATHIMG", sequence.getCheminImage());
        // The value from getMsAdresseMac goes into EVT_LIEU, and fromCursor passes that column
        // back as the sixth constructor argument.
        values.put("EVT_LIEU", sequence.getMsAdresseMac());
        values.put("EVT_IMGMD5", sequence.getMD5img());
        values.put("EVT_SONMD5", sequence.getMD5son());
        values.put("EVT_VER", sequence.getVersion());
        values.put("EVT_GUID", sequence.Guid());
        values.put("EVT_NFC", sequence.getNFC());
        values.put(COLUMN_PROFIL_ID, sequence.getProfilId());
        values.put("UTL_GUID", sequence.getProfilUUID());
        values.put("SEQ_VISIBLEUSR", sequence.isVisiblePourUtilisateur() ? 1 : 0);
        values.put("SEQ_TRANSAUTO", sequence.isTransitionAuto() ? 1 : 0);
        values.put("SEQ_CATEGORIE", sequence.getCategorie());

        bdd.getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
    }
}
