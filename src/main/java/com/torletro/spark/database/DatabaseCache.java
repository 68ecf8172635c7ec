package com.torletro.spark.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local cache of notices, one row of the NoticeCache table per list position.
 */
public final class DatabaseCache
{
    private static final String TAG = "database.DatabaseCache";

    /**
     * Opened once when the cache is built; every read and write shares this handle.
     */
    public final SQLiteDatabase db = DatabaseManager.getWritableDatabase2();

    /** Returns the cached notice at the list position, or null if none is cached there. */
    public Notice getNotice(long index)
    {
        Cursor cursor = db.query("NoticeCache", NoticeCacheColumns.getColumns(), "Nindex = ?",
                new String[] { String.valueOf(index) }, null, null, null);
        try {
            // Column 1 is read as the JSON text, so getColumns must list it second; a null
            // JsonString, which putNotice stores for a null notice, counts as not cached.
            if (!cursor.moveToFirst() || cursor.isNull(1)) {
                return null;
            }
            return new Notice(new JSONObject(cursor.getString(1)));
        } catch (JSONException e) {
            Log.e(TAG, "Bad cached notice " + index + ": " + e.getMessage());
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Stores the notice at the list position, replacing what was cached there. */
    public void putNotice(long index, Notice notice)
    {
        String[] args = new String[] { String.valueOf(index) };
        ContentValues values = new ContentValues();
        values.put("Nindex", index);
        values.put("JsonString", notice == null ? null : notice.json.toString());
        // Delete and insert run in one transaction, so a failure never leaves a position with two
        // rows or none.
        db.beginTransaction();
        try {
            db.delete("NoticeCache", "Nindex = ?", args);
            db.insert("NoticeCache", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
