/*
 * Keeps a local SQLite store of scanned media files, their albums and artists, and scan
 * timestamps, on top of SQLiteOpenHelper. Every method works through one cached writable handle
 * that getWritableDatabase opens on first use, with write-ahead logging on, and that close
 * discards. Creation and downgrade both end in onUpgrade, which passes the version range to four
 * table schema objects inside one transaction. Most readers return a default such as 0, -1, -2 or
 * an empty collection when a row or column is missing or the query fails. Writes go through
 * insertRow, updateRow, replaceRow or the delete transaction in removeMedia2, each of which counts
 * itself in activeWrites. Album and artist ids are resolved through name-to-id caches that are
 * loaded lazily from their tables and extended on each new insert.
 */
package com.torletro.mediadb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaDatabase extends SQLiteOpenHelper {
    public static final String TAG = MediaDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "media.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing store, or onDowngrade if
     * the stored version is higher.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Shared handle for every query and write here; set once by getWritableDatabase and cleared by
     * close so the next call reopens it.
     */
    private SQLiteDatabase database;
    /**
     * Number of writes in progress. It is raised before each write in this class and lowered in a
     * finally block, so it returns to its old value even when the write throws.
     */
    AtomicInteger activeWrites = new AtomicInteger();

    /**
     * Album name to album id cache; null until the first getAlbumId call loads it from the albums
     * table.
     */
    private Map albumIds = null;
    /**
     * Artist name to artist id cache, loaded by the first getArtistId call in the same way as the
     * album cache.
     */
    private Map artistIds = null;

    // when set, codec strings are cut at the first ';'
    private boolean trimCodecSuffix = false;

    // Database Schema Class object
    private FilesTable filesSchema = new FilesTable();
    /**
     * onUpgrade patches these schema objects in the order files, scan_info, albums, artists.
     */
    private ScanInfoTable scanInfoSchema = new ScanInfoTable();
    private AlbumTable albumsSchema = new AlbumTable();
    private ArtistTable artistsSchema = new ArtistTable();

    /**
     * Protected, so instances come from subclasses or code in this package; the null factory gives
     * standard cursors.
     */
    protected MediaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Double-checked creation: the unlocked test skips the lock once a handle exists, and the
        // second test inside the lock stops two threads that both saw null from opening two
        // handles.
        if (database == null) {
            synchronized (this) {
                if (database == null) {
                    try {
                        database = super.getWritableDatabase();
                    } catch (SQLiteException e) {
                        // When the helper cannot open its file, the bare name is opened directly.
                        // If that also fails, SQLiteDatabase.create(null) gives an in-memory
                        // database, so the caller still gets a handle, but its contents are lost
                        // when it closes.
                        try {
                            database = SQLiteDatabase.openOrCreateDatabase(DATABASE_NAME, null);
                        } catch (SQLiteException e2) {
                            Log.d(TAG, "getWritableDatabase() create db failed!", e2);
                            database = SQLiteDatabase.create(null);
                        }
                    }
                }
            }
        }
        // This runs on every call, cached handle included, so WAL mode is requested each time a
        // handle is handed out.
        if (database != null)
            database.enableWriteAheadLogging();
        return database;
    }

    @Override
    public void close() {
        // The handle is cleared before the helper closes, so a later getWritableDatabase goes back
        // through super instead of reusing a closed object.
        database = null;
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new store is built as an upgrade from version 0, so the schema objects create
        // everything up to DATABASE_VERSION.
        onUpgrade(db, 0, DATABASE_VERSION);
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
        Log.v(TAG, "onDowngrade() from version " + oldV + " to " + newV + ", which will destroy all old data");
        if (db != null) {
            // Views are dropped before the tables they read from; the IF EXISTS forms let this run
            // on a partly built store. onCreate then rebuilds at the current version, so all rows
            // are lost.
            db.execSQL("DROP VIEW IF EXISTS image");
            db.execSQL("DROP VIEW IF EXISTS audio");
            db.execSQL("DROP VIEW IF EXISTS video");

            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS scan_info");
            db.execSQL("DROP TABLE IF EXISTS albums");
            db.execSQL("DROP TABLE IF EXISTS artists");
        }

        onCreate(db);
        Log.v(TAG, "onDowngrade() end");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        Log.v(TAG, "onUpgrade() from "+oldV+" to "+newV);

        // All deletes and patches share one transaction, so an exception from any schema object
        // rolls back everything done here.
        db.beginTransaction();
        try{

            // A version 1 store is emptied before patching, so only its schema carries over, not
            // its rows.
            if(oldV == 1) {
                if(db != null){
                    db.execSQL("DELETE FROM scan_info");
                    db.execSQL("DELETE FROM files");
                    db.execSQL("DELETE FROM albums");
                    db.execSQL("DELETE FROM artists");
                }
            }

            filesSchema.applyPatches(db,oldV,newV);
            scanInfoSchema.applyPatches(db,oldV,newV);
            albumsSchema.applyPatches(db, oldV, newV);
            artistsSchema.applyPatches(db, oldV, newV);

            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }

        Log.v(TAG, "onUpgrade() end");
    }

    /**
     * Collects the distinct non-null values of one files column as Integers; the set is empty when
     * the column is absent or the query fails. Example: rows with 1, 1, 2 and null give {1, 2}.
     */
    public final Set getDistinctValues(String clm){
        String[] dis = new String[1];
        // clm is joined into the column expression as text, so it must be a column name and not
        // user input. The result column keeps the name clm, which is why getColumnIndex(clm) below
        // finds it.
        dis[0] = "distinct " + clm;
        Set values = new HashSet();
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        try {
            cursor = db.query("files", dis, null, null, null, null, null);
            if (cursor != null) {
                int ci = cursor.getColumnIndex(clm);
                if (ci >= 0) {
                    int c = cursor.getCount();
                    if (c != 0) {
                        for (int i = 0; i < c; i++) {
                            cursor.moveToPosition(i);
                            if(!cursor.isNull(ci)) values.add(cursor.getInt(ci));
                        }
                    }
                }
            }
        } catch (SQLiteException e2) {
            Log.e(TAG, "scanMedia() query failed!!", e2);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return values;
    }

    /**
     * Reads one timestamp column from the scan_info row with _id 1. progressKeyOf(scanType) names
     * both the column selected and the column read, and the result is 0 when the row or column is
     * missing or the query fails.
     */
    public final long getScanTime(int scanType) {
        String[] select = new String[1];
        select[0] = "1";
        String[] dis = new String[1];
        dis[0] = ScanProgressType.progressKeyOf(scanType);
        String whereClause = "_id = ?";
        long time = 0;
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        try {
            cursor = db.query("scan_info", dis, whereClause, select, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    int ci = cursor.getColumnIndex(ScanProgressType.progressKeyOf(scanType));
                    if (ci >= 0) {
                        cursor.moveToFirst();
                        time = cursor.getLong(ci);
                    }
                }
            }
        } catch (SQLiteException e2) {
            Log.e(TAG, "scanMedia() query failed!!", e2);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return time;
    }

    /**
     * Builds a map from each file's _data path to a MediaRecord of id, path, modified time and
     * storage id. A path stored twice keeps the last row read.
     */
    public final Map getMediaRecords() {
        Map records = new HashMap();
        SQLiteDatabase db = getWritableDatabase();
        String[] dis = new String[4];
        dis[0] = "_id";
        dis[1] = "_data";
        dis[2] = "date_modified";
        dis[3] = "storage_id";

        Cursor cursor = null;
        int count = 0;
        try {
            // Only SQLiteException's finally path is shared here: there is no catch, so query
            // errors reach the caller instead of becoming an empty map.
            cursor = db.query("files", dis, null, null, null, null, null);
            if (cursor == null) {
                Log.w(TAG, "scanMediaStore() skip!! due to null cursor");
                return records;
            }

            count = cursor.getCount();
            if (count != 0) {
                int idCi = cursor.getColumnIndex("_id");
                int pathCi = cursor.getColumnIndex("_data");
                int dateModifyCi = cursor.getColumnIndex("date_modified");
                int storageIdCi = cursor.getColumnIndex("storage_id");

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idCi);
                    String path = cursor.getString(pathCi);
                    long modifiedTime = cursor.getLong(dateModifyCi);
                    int  storageId = cursor.getInt(storageIdCi);
                    records.put(path, new MediaRecord(id, path, modifiedTime, storageId));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        Log.i(TAG, "getMedia() count: " + count);

        return records;
    }

    @SuppressWarnings("unchecked")
    public final void removeMedia2(Map mediaDB, Map existVolumes) {
        if (mediaDB == null || existVolumes == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        int found = 0;
        int removed = 0;

        activeWrites.incrementAndGet();
        db.beginTransaction();
        try {
            for (Iterator iter = mediaDB.values().iterator(); iter.hasNext();) {
                final MediaRecord media = (MediaRecord)iter.next();
                // containsValue boxes the int storageId, so existVolumes must hold Integer values
                // for a match.
                if (existVolumes.containsValue(media.storageId)) {
                    Log.i(TAG, "removeMedia() " + media.path);
                    int rowDeleted = db.delete(
                            "files",
                            "_id = " + media.id + " and _data = ?",
                            new String[] { media.path });
                    if (rowDeleted > 0) {
                        removed++;
                    }
                    found++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            activeWrites.decrementAndGet();
        }

        Log.i(TAG, "removeMedia() count: " + removed + "/" + found);
    }

    /**
     * Returns true when at least one files row with this id was changed.
     */
    public final boolean updateMediaById(long id, ContentValues cv) {
        boolean result = false;
        int updated = updateRow("files", cv, "_id = " + id, null);
        if (updated > 0)
            result = true;
        return result;
    }

    /**
     * The path is bound as a parameter; returns true when at least one row with that _data value
     * was changed.
     */
    public final boolean updateMediaByPath(String path, ContentValues cv) {
        boolean result = false;
        if (path == null) {
            Log.d(TAG, "updateMediaInfoByPath() Null argument!! ");
            return result;
        }
        int updated = updateRow("files", cv, "_data = ?", new String[] { path });
        if (updated > 0) result = true;
        return result;
    }

    // -2 when unknown or the query fails, -1 when the stored value is null
    public final int getSphericalType2(String path) {
        int spherical_type = -2;
        if (path == null) {
            Log.d(TAG, "getSphericalType() Null argument!! ");
            return spherical_type;
        }
        Cursor cursor = null;
        String[] selectionArgs = new String[1];
        selectionArgs[0] = path;
        SQLiteDatabase db = getWritableDatabase();
        try {
            cursor = db.query("files", new String[] { "spherical_type"}, "_data = ?", selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    int spherical_typei = cursor.getColumnIndex("spherical_type");
                    if (spherical_typei >= 0) {
                        cursor.moveToFirst();
                        if(cursor.isNull(spherical_typei)) spherical_type = -1;
                        else spherical_type = cursor.getInt(spherical_typei);
                    }
                }
            }
        } catch (SQLiteException e2) {
            Log.e(TAG, "scanMedia() query failed!!", e2);
            spherical_type = -2;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return spherical_type;
    }

    // -1 when the file isn't found, 0 when no extend code is stored
    public final long getExtendCode(long fileId) {
        // An id of 0 returns -1 at once, without a query.
        long extendCode = -1;
        if (fileId == 0) {
            Log.d(TAG, "getSphericalType() Null argument!! ");
            return extendCode;
        }
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        try {
            cursor = db.query("files",
                    new String[] { "extend_code"}, "_id = " + fileId, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    // A found row starts at 0, so a null extend_code or a missing column still
                    // means found with no code.
                    extendCode = 0;
                    int extendCodei = cursor.getColumnIndex("extend_code");
                    if (extendCodei >= 0) {
                        cursor.moveToFirst();
                        if(cursor.isNull(extendCodei)) extendCode = 0;
                        else extendCode = cursor.getLong(extendCodei);
                    }
                }
            }
        } catch (SQLiteException e2) {
            Log.e(TAG, "scanMedia() query failed!!", e2);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return extendCode;
    }

    /**
     * Returns the non-null values among mime type, extension, codecs and duration for one file,
     * keyed by column name. The map is empty for id 0, for a missing row or on a query error.
     */
    public final Map getFileInfo(long fileId) {
        Map properties = new HashMap();
        if (fileId == 0) {
            Log.d(TAG, "getSphericalType() Null argument!! ");
            return properties;
        }
        Cursor cursor = null;

        SQLiteDatabase db = getWritableDatabase();

        try {
            cursor = db.query("files",
                    new String[]{
                            "mime_type",
                            "file_ext",
                            "audio_codec",
                            "video_codec",
                            "duration"},
                    "_id = " + fileId, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    int ci = 0;
                    ci = cursor.getColumnIndex("file_ext");
                    if (ci >= 0 && !cursor.isNull(ci)) properties.put("file_ext", cursor.getString(ci));


                    ci = cursor.getColumnIndex("mime_type");
                    if (ci >= 0 && !cursor.isNull(ci)) properties.put("mime_type", cursor.getString(ci));


                    ci = cursor.getColumnIndex("audio_codec");
                    if (ci >= 0 && !cursor.isNull(ci)){
                        String audio_codec = cursor.getString(ci);
                        // With trimming on, text from the first ';' onward is dropped, so "avc1;x"
                        // becomes "avc1". pos > 0 leaves a value that starts with ';' untouched.
                        if (trimCodecSuffix) {
                            int pos = audio_codec.indexOf(";");
                            if (pos > 0)
                                audio_codec = audio_codec.substring(0, pos);
                        }
                        properties.put("audio_codec", audio_codec);
                    }

                    ci = cursor.getColumnIndex("video_codec");
                    if (ci >= 0 && !cursor.isNull(ci)){
                        String video_codec = cursor.getString(ci);
                        if (trimCodecSuffix) {
                            int pos = video_codec.indexOf(";");
                            if (pos > 0)
                                video_codec = video_codec.substring(0, pos);
                        }
                        properties.put("video_codec", video_codec);
                    }
                    ci = cursor.getColumnIndex("duration");
                    // Duration is read as text, so the caller gets a String even though the column
                    // may hold a number.
                    if (ci >= 0 && !cursor.isNull(ci)) properties.put("duration", cursor.getString(ci));
                    // "all" holds the text form of the entries gathered so far and is added only
                    // when a row was found.
                    properties.put("all", properties.toString());
                }
            }
        } catch (SQLiteException e2) {
            Log.e(TAG, "scanMedia() query failed!!", e2);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return properties;
    }

    /**
     * Returns the largest files _id, or 0 when there is no row, no column, or a SQLiteException or
     * SecurityException.
     */
    public final long getMaxId2() {
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        try {
            cursor = db.query("files", new String[] {"max(_id) as max_id"}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) return 0;

                int maxIdIndex = cursor.getColumnIndex("max_id");
                if (maxIdIndex < 0) {
                    return 0;
                }

                cursor.moveToFirst();
                return cursor.getLong(maxIdIndex);
            }
        } catch (SQLiteException e2) {
            Log.e(TAG, "getMaxId() query failed!!", e2);
        } catch (SecurityException e3){
            Log.d(TAG, "getMaxId() query failed!!");
        } finally {
            if (cursor != null) cursor.close();
        }

        return 0;
    }

    /**
     * Fills the given map with one entry per row, mapping the key column's text to the value
     * column's int, and returns that same map. A null map is returned unchanged without a query, a
     * repeated key keeps the last row, and a failure partway leaves the rows already added.
     */
    private Map loadMap(Map map, final String TABLE_NAME, String key, String value) {
        if (map == null) {
            Log.d(TAG, "getMap() Null argument!" + key);
            return map;
        }
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        try {
            cursor = db.query(TABLE_NAME, new String[] {key, value}, null, null, null, null, null);
            if (cursor == null) {
                return map;
            }

            int rowCount = cursor.getCount();
            if (rowCount != 0) {
                int keyIndex = cursor.getColumnIndex(key);
                int selectedIndex = cursor.getColumnIndex(value);

                if (keyIndex < 0 || selectedIndex < 0) {
                    return map;
                }
                for (int i = 0; i < rowCount; i++) {
                    cursor.moveToPosition(i);
                    map.put(cursor.getString(keyIndex), cursor.getInt(selectedIndex));
                }
            }
        } catch (SQLiteException e2) {
            Log.e(TAG, "getMap() query failed!!", e2);
        } catch (SecurityException e3){
            Log.d(TAG, "getMap() query failed!!");
        }finally {
            if (cursor != null) cursor.close();
        }
        return map;
    }

    /**
     * Returns the id for an album name, inserting the name when it is not cached. A cached name
     * returns its stored id and ignores albumId. Example: ("X", 0) inserts X, reads back the
     * assigned id, say 7, caches X to 7 and returns 7. ("Y", 12) inserts Y with id 12 and returns
     * 12 without a query. A null name or any failure gives 0.
     */
    public final int getAlbumId(String album, int albumId) {
        if (album == null) {
            Log.d(TAG, "getAlbum() Null argument!!");
            return 0;
        }
        if (albumIds == null) {
            albumIds = new HashMap();
            // The table is loaded once, on the first call. Names added later through this object
            // come in through the put at the end of the method.
            albumIds = loadMap(albumIds, "albums", "album", "album_id");
        }
        if (albumIds != null && albumIds.containsKey(album))
            return (Integer) albumIds.get(album);
        ContentValues cv = new ContentValues();
        cv.put("album", album);
        if (albumId > 0) cv.put("album_id", albumId);

        long insertedId = insertRow("albums", cv);
        if (insertedId == -1)
            return 0; // insert failed!!

        SQLiteDatabase db = getWritableDatabase();
        // Only when no id was supplied does the method need the id the database assigned, looked
        // up by name.
        if (albumId <= 0) {
            Cursor cursor = null;
            try {
                cursor = db.query("albums", new String[] { "album_id"}, "album=?",
                        new String[] { album}, null, null, null);
                if (cursor == null)
                    return 0;

                if (cursor.getCount() == 0)
                    return 0;

                int albumIdIndex = cursor.getColumnIndex("album_id");
                if (albumIdIndex < 0) {
                    return 0;
                }
                cursor.moveToFirst();
                if(cursor.isNull(albumIdIndex)) return 0;
                else albumId = cursor.getInt(albumIdIndex);
            } catch (SQLiteException e2) {
                Log.e(TAG, "getAlbum() query failed!!", e2);
                albumId = 0;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // 0 marks a failure and is never cached, so the next call for that name tries again.
        if (albumIds != null && albumId != 0)
            albumIds.put(album, Integer.valueOf(albumId));
        return albumId;
    }

    /**
     * Follows the same lookup, insert and read-back steps as getAlbumId, using the artists table,
     * its artist and artist_id columns and the artist cache.
     */
    public final int getArtistId(String artist, int artistId) {
        if (artist == null) {
            Log.d(TAG, "getArtist() Null argument!!");
            return 0;
        }

        if (artistIds == null) {
            artistIds = new HashMap();
            artistIds = loadMap(artistIds, "artists", "artist", "artist_id");
        }
        if (artistIds != null && artistIds.containsKey(artist))
            return (Integer) artistIds.get(artist);
        ContentValues cv = new ContentValues();
        cv.put("artist", artist);
        if (artistId > 0) cv.put("artist_id", artistId);

        long insertedId = insertRow("artists", cv);
        if (insertedId == -1)
            return 0; // insert failed!!

        SQLiteDatabase db = getWritableDatabase();
        if (artistId <= 0) {
            Cursor cursor = null;
            try {
                cursor = db.query("artists", new String[] { "artist_id"}, "artist=?",
                        new String[] { artist}, null, null, null);
                if (cursor == null)
                    return 0;

                if (cursor.getCount() == 0)
                    return 0;

                int artist_idIndex = cursor.getColumnIndex("artist_id");
                if (artist_idIndex < 0) {
                    return 0;
                }
                cursor.moveToFirst();
                if(cursor.isNull(artist_idIndex)) return 0;
                else artistId = cursor.getInt(artist_idIndex);
            } catch (SQLiteException e2) {
                Log.e(TAG, "getAlbum() query failed!!", e2);
                artistId = 0;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (artistIds != null && artistId != 0)
            artistIds.put(artist, Integer.valueOf(artistId));
        return artistId;
    }

    // db operations: wrapper for writable db
    final long insertRow(String tableName, ContentValues cv) {
        SQLiteDatabase db = getWritableDatabase();
        long result;
        activeWrites.incrementAndGet();
        try {
            result = db.insert(tableName, null, cv);
        } finally {
            activeWrites.decrementAndGet();
        }
        return result;
    }

    /**
     * Updates matching rows while counted in activeWrites and returns how many rows changed.
     */
    final int updateRow(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int result;
        activeWrites.incrementAndGet();
        try {
            result = db.update(tableName, cv, whereClause, whereArgs);
        } finally {
            activeWrites.decrementAndGet();
        }
        return result;
    }

    /**
     * Inserts or replaces a row through SQLiteDatabase.replace, counted in activeWrites; returns
     * the row id, or -1 on failure.
     */
    final long replaceRow(String tableName, ContentValues cv) {
        SQLiteDatabase db = getWritableDatabase();
        long result;
        activeWrites.incrementAndGet();
        try {
            result = db.replace(tableName, null, cv);
        } finally {
            activeWrites.decrementAndGet();
        }
        return result;
    }

}
