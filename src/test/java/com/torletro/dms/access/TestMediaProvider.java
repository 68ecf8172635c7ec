package com.torletro.dms.access;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stands in for the device's media provider in tests: content://media/external/{images,audio,video}/media[/id]
 * and content://media/external/file[/id], one SQLite table each.
 */
public class TestMediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[] { "images", "audio", "video", "file" }) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, title TEXT,"
                    + " date_added INTEGER, _size INTEGER, duration INTEGER, album TEXT, artist TEXT, album_id INTEGER,"
                    + " is_music INTEGER, bucket_display_name TEXT, description TEXT, language TEXT, resolution TEXT,"
                    + " mini_thumb_magic INTEGER)");
        }
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static String id(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String last = segments.get(segments.size() - 1);
        return last.matches("\\d+") ? last : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = id(uri);
        if (id != null) selection = "_id = " + Long.parseLong(id) + (selection == null ? "" : " AND (" + selection + ")");
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, Long.toString(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
