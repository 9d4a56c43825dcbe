/*
 * Reads and writes media records in one SQLite table through a BddSqlite helper, and keeps a
 * per-instance map from row id to weakly held MediaInfo objects. Lookups by id check that map
 * before querying; lookups by uuid query first, then reuse a cached object for the id found, so
 * repeated reads return the same instance while it is still reachable. save picks insert or update
 * from whether the object already has an id, and insert writes the new row id back into the object
 * and caches it.
 */
package com.brivazo.common.db.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.application.taf.wear.commun.bdd.BddSqlite;
import com.brivazo.common.entities.MediaInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SqliteMedia {

    private static final String TABLE_NAME = "mediainfo";

    private static final String COLUMN_ID = "id";

    private static final String COLUMN_LOCAL_PATH = "localpath";

    private static final String COLUMN_INTERNAL_PATH = "internalpath";

    private static final String COLUMN_UUID = "uuid";

    private static final String COLUMN_FLAGS = "flags";

    /**
     * Both paths and the uuid are NOT NULL and UNIQUE, so an insert that repeats any of them, or
     * leaves one null, fails and makes insert throw.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_LOCAL_PATH + " TEXT NOT NULL UNIQUE,"
                + COLUMN_INTERNAL_PATH + " TEXT NOT NULL UNIQUE,"
                + COLUMN_UUID + " TEXT NOT NULL UNIQUE,"
                + COLUMN_FLAGS + " INTEGER NOT NULL DEFAULT 0"
            + ");";

    /**
     * Weak values let the garbage collector drop a MediaInfo that is no longer used elsewhere; its
     * entry stays but then yields null.
     */
    private final HashMap<Long, WeakReference<MediaInfo>> caches = new HashMap<>();

    private final BddSqlite bdd;

    public SqliteMedia(BddSqlite db) {
        bdd = db;
    }

    /**
     * Returns null both when there is no entry and when the entry's object has been collected.
     */
    private MediaInfo getFromCache(long mediaInfoId) {
        WeakReference<MediaInfo> weakRef = caches.get(mediaInfoId);
        MediaInfo value = null;

        if(weakRef != null)
            value = weakRef.get();

        if(value != null)
            return value;

        return null;
    }

    public MediaInfo getById(long mediaInfoId) {
        MediaInfo mediaInfo = getFromCache(mediaInfoId);

        if(mediaInfo != null)
            return mediaInfo;

        // Cache miss or collected object: query the row and, if found, cache the new object,
        // replacing any stale entry for that id.
        SQLiteDatabase db = bdd.getReadableDatabase();

        try(Cursor cursor = db.query(TABLE_NAME, null,
                COLUMN_ID + " = ?", new String[]{ Long.toString(mediaInfoId) },
                null, null, null)) {

            if (cursor.moveToFirst()) {
                mediaInfo = createFromCursor(cursor);
                caches.put(mediaInfo.getId(), new WeakReference<>(mediaInfo));
            }
        }

        // Null when no row has this id.
        return mediaInfo;
    }

    public MediaInfo getByUuid(String uuid) {
        SQLiteDatabase db = bdd.getReadableDatabase();
        MediaInfo mediaInfo = null;

        try(Cursor cursor = db.query(TABLE_NAME, null,
                COLUMN_UUID + " = ?", new String[]{ uuid },
                null, null, null)) {

            if (cursor.moveToFirst()) {
                // The id is read first so that an object already in memory is returned instead of
                // a second copy built from the same row.
                long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                mediaInfo = getFromCache(id);

                if(mediaInfo == null) {
                    mediaInfo = createFromCursor(cursor);
                    caches.put(mediaInfo.getId(), new WeakReference<>(mediaInfo));
                }
            }
        }

        return mediaInfo;
    }

    /**
     * A null id means the object has not been stored yet, so it is inserted; otherwise it is
     * updated and the row-count result is dropped.
     */
    public void save(MediaInfo mediaInfo) throws Exception {

        if (mediaInfo == null) throw new NullPointerException("save MediaInfo mediaInfo == null");

        if (mediaInfo.getId() == null) insert(mediaInfo);
        else update(mediaInfo);
    }

    public boolean delete(MediaInfo mediaInfo) throws Exception {

        if (mediaInfo == null) throw new NullPointerException("delete MediaInfo mediaInfo == null");

        SQLiteDatabase db = bdd.getWritableDatabase();

        // The id is unboxed for the query, so the object must carry an id.
        int count = db.delete(TABLE_NAME,
                COLUMN_ID + " = ?", new String[]{ Long.toString(mediaInfo.getId()) });

        // The cache entry is removed even when no row matched.
        caches.remove(mediaInfo.getId());

        return count == 1;
    }

    public void insert(MediaInfo mediaInfo) throws Exception {
        SQLiteDatabase db = bdd.getWritableDatabase();

        // setWith(false, ...) leaves the id out so the AUTOINCREMENT column assigns it; Android's
        // insert returns -1 on failure, such as a UNIQUE clash.
        long id = db.insert(TABLE_NAME, null, setWith(false, mediaInfo));

        if (id == -1) throw new Exception("insert MediaInfo failed");

        mediaInfo.setId(id);
        caches.put(id, new WeakReference<>(mediaInfo));
    }

    public boolean update(MediaInfo mediaInfo) throws Exception {
        SQLiteDatabase db = bdd.getWritableDatabase();

        // Returns false when no row has this id; the id column itself is not rewritten because
        // setWith gets false.
        int count = db.update(TABLE_NAME, setWith(false, mediaInfo),
                COLUMN_ID + " = ?", new String[]{ Long.toString(mediaInfo.getId()) });

        return count == 1;
    }

    /**
     * Columns are found by name, so their order in the query result does not matter.
     */
    private MediaInfo createFromCursor(Cursor cursor) {
        int columnId = cursor.getColumnIndex(COLUMN_ID);
        int columnLocalPath = cursor.getColumnIndex(COLUMN_LOCAL_PATH);
        int columnInternalPath = cursor.getColumnIndex(COLUMN_INTERNAL_PATH);
        int columnUuid = cursor.getColumnIndex(COLUMN_UUID);
        int columnFlags = cursor.getColumnIndex(COLUMN_FLAGS);

        MediaInfo mediaInfo = new MediaInfo();

        mediaInfo.setId(cursor.getLong(columnId));
        mediaInfo.setLocalPath(cursor.getString(columnLocalPath));
        mediaInfo.setInternalPath(cursor.getString(columnInternalPath));
        mediaInfo.setUuid(cursor.getString(columnUuid));
        mediaInfo.setFlags(cursor.getInt(columnFlags));

        return mediaInfo;
    }

    /**
     * forceId adds the id column; every caller here passes false.
     */
    private ContentValues setWith(boolean forceId, MediaInfo mediaInfo) {
        ContentValues values = new ContentValues();

        if (forceId) {
            values.put(COLUMN_ID, mediaInfo.getId());
        }

        values.put(COLUMN_LOCAL_PATH, mediaInfo.getLocalPath());
        values.put(COLUMN_INTERNAL_PATH, mediaInfo.getInternalPath());
        values.put(COLUMN_UUID, mediaInfo.getUuid());
        values.put(COLUMN_FLAGS, mediaInfo.getFlags());

        return values;
    }
}
