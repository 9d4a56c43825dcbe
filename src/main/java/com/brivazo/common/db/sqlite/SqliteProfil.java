/*
 * Reads rows of the UTILISATEUR table by their UTL_ID key into ProfilDTO objects through a
 * BddSqlite helper. getById runs one query and maps the first matching row, and the mapping copies
 * only the id column, leaving every other field of the DTO at its default.
 */
package com.brivazo.common.db.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.application.taf.wear.commun.bdd.BddSqlite;

public class SqliteProfil
{

    private final BddSqlite db;

    public SqliteProfil(BddSqlite db)
    {
        this.db = db;
    }

    public static final String TABLE_NAME = "UTILISATEUR";

    public static final String COLUMN_ID = "UTL_ID";

    /*
     * Methods
     */

    public void insert(ProfilDTO profilDTO) throws Exception
    {
    }

    public void update(ProfilDTO profilDTO) throws Exception
    {
    }


    /**
     * Returns null when no row matches; try-with-resources closes the cursor on both paths.
     */
    public ProfilDTO getById(long idProfil) throws Exception
    {
        SQLiteDatabase db = this.db.getReadableDatabase();

        try(Cursor cursor = db.query(TABLE_NAME, null,
                COLUMN_ID + " = ?", new String[]{ Long.toString(idProfil) },
                null, null, null, null))
        {
            if (cursor.moveToFirst())
            {
                return fromCursor(cursor);
            }
        }

        return null;
    }

    private ProfilDTO fromCursor(Cursor cursor) throws Exception
    {
        ProfilDTO fromCursor = new ProfilDTO();

        int columnId = cursor.getColumnIndex(COLUMN_ID);
        // Checking isNull first keeps an SQL NULL as a null miID rather than whatever getLong
        // returns for it.
        if (cursor.isNull(columnId))
        {
            fromCursor.setMiID(null);
        }
        else
        {
            fromCursor.setMiID(cursor.getLong(columnId));
        }

        return fromCursor;
    }

}
