// Stand-in for the device's media store (the system MediaStore provider, authority "media"), which
// Robolectric does not have. One SQLite "files" table as on a device, with the images, audio and
// video views, albums and artists, image and video thumbnails and album art, and the columns the
// app queries. A row is added as the system scanner adds one for a file: insert _data (and the tags
// a scanner would read from the file, such as title, artist, album, duration) into a media or files
// URI; name, folder (bucket, parent folder rows), size, dates, mime and media type, storage and
// album/artist ids are filled in from the path and the file on disk. Deleting a row leaves the file;
// a thumbnail is served only when the thumbnails tables hold one (the store makes none).
// Tests and the start command register it under Robolectric (Android has no public call that adds a
// provider at run time):
//     Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
package com.torletro.mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the rows of every volume in one in-memory SQLite database built in onCreate, so all rows
 * are gone when the provider is created again, unlike the device's store, which lasts across
 * restarts. table maps a URI to a table or view. insert runs scan to fill the derived columns and
 * writes to files. update and delete on a media view go to files, with the media_type filter that
 * where adds. No caller permission is checked here, unlike Android's media provider, which asks
 * for storage or media read permission before it serves other apps' files.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _size INTEGER,"
            + " format INTEGER, parent INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT,"
            + " title TEXT, description TEXT, _display_name TEXT, orientation INTEGER, datetaken INTEGER,"
            + " bucket_id TEXT, bucket_display_name TEXT, media_type INTEGER, storage_id INTEGER, width INTEGER,"
            + " height INTEGER, artist_id INTEGER, album_id INTEGER, track INTEGER, is_music INTEGER,"
            + " duration INTEGER, artist TEXT, album TEXT, year INTEGER, album_artist TEXT, composer TEXT,"
            + " resolution TEXT, language TEXT, mini_thumb_magic INTEGER, is_podcast INTEGER,"
            + " is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER";

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        String[] types = { "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska",
                "avi", "video/avi", "webm", "video/webm", "ts", "video/mp2ts", "mov", "video/quicktime",
                "wmv", "video/x-ms-wmv", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac",
                "flac", "audio/flac", "ogg", "audio/ogg", "wav", "audio/x-wav", "wma", "audio/x-ms-wma",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/x-ms-bmp", "webp", "image/webp" };
        for (int i = 0; i < types.length; i += 2)
            MIME_TYPES.put(types[i], types[i + 1]);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1");
        db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2");
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3");
        db.execSQL("CREATE TABLE album_names (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
        db.execSQL("CREATE TABLE artist_names (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album AS album_key,"
                + " max(artist) AS artist, artist_id, count(*) AS numsongs, min(year) AS minyear, max(year) AS maxyear,"
                + " (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
                + " FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist, artist AS artist_key,"
                + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER,"
                + " kind INTEGER, width INTEGER, height INTEGER)");
        db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, video_id INTEGER,"
                + " kind INTEGER, width INTEGER, height INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        return true;
    }

    /** The table or view of a URI: content://media/VOLUME/file, .../images/media, .../audio/albums, ... */
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        // The volume segment, s.get(0) (such as external or internal), is never read, so every
        // volume shares the one files table, unlike Android, which keeps the internal and external
        // volumes apart.
        String kind = s.size() > 1 ? s.get(1) : "";
        String sub = s.size() > 2 ? s.get(2) : "";
        if (kind.equals("file"))
            return "files";
        if (sub.equals("thumbnails"))
            return kind.equals("video") ? "videothumbnails" : "thumbnails";
        if (kind.equals("audio") && !sub.equals("media"))
            return sub.equals("albumart") ? "album_art" : sub;
        if (sub.equals("media"))
            return kind;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static int mediaType(String table) {
        return table.equals("images") ? 1 : table.equals("audio") ? 2 : table.equals("video") ? 3 : 0;
    }

    /** The row id at the end of an item URI, or null for a collection URI. */
    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    private static String writable(String table) {
        return mediaType(table) != 0 ? "files" : table;
    }

    private static String where(Uri uri, String table, String selection) {
        String id = id(uri);
        String idColumn = table.equals("album_art") ? "album_id" : "_id";
        if (id != null)
            selection = idColumn + " = " + id + (selection == null ? "" : " AND (" + selection + ")");
        if (mediaType(table) != 0)
            selection = "media_type = " + mediaType(table) + (selection == null ? "" : " AND (" + selection + ")");
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        String id = id(uri);
        if (id != null && !table.equals("album_art"))
            selection = "_id = " + id + (selection == null ? "" : " AND (" + selection + ")");
        // Every matching row is returned, since the table has no is_pending or is_trashed column,
        // whereas Android 10 and later leave pending items, and Android 11 and later trashed ones,
        // out of a default query.
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        values = new ContentValues(values);
        if (table.equals("files") || mediaType(table) != 0) {
            scan(values, mediaType(table));
            table = "files";
        }
        long id = db.insert(table, null, values);
        if (id < 0)
            return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, table.equals("album_art") ? values.getAsLong("album_id") : id);
    }

    /** Fills in what the system scanner reads from the path and the file. */
    private void scan(ContentValues values, int mediaType) {
        File file = new File(values.getAsString("_data"));
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        File dir = file.getParentFile();
        long now = System.currentTimeMillis() / 1000;
        putIfAbsent(values, "_display_name", name);
        putIfAbsent(values, "title", dot < 0 ? name : name.substring(0, dot));
        putIfAbsent(values, "mime_type", MIME_TYPES.get(ext));
        if (file.isDirectory()) {
            values.put("format", 0x3001);
            values.remove("mime_type");
        }
        String mime = values.getAsString("mime_type");
        if (mediaType == 0 && !values.containsKey("media_type") && mime != null)
            mediaType = mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
        if (!values.containsKey("media_type"))
            values.put("media_type", mediaType);
        putIfAbsent(values, "_size", file.exists() ? file.length() : 0L);
        putIfAbsent(values, "date_added", now);
        putIfAbsent(values, "date_modified", file.exists() ? file.lastModified() / 1000 : now);
        File root = Environment.getExternalStorageDirectory();
        putIfAbsent(values, "storage_id", file.getPath().startsWith(root.getPath() + "/") ? 0x10001 : 0);
        if (dir != null) {
            putIfAbsent(values, "parent", folderId(dir));
            putIfAbsent(values, "bucket_id", String.valueOf(dir.getPath().toLowerCase(Locale.US).hashCode()));
            putIfAbsent(values, "bucket_display_name", dir.getName());
        }
        int type = values.getAsInteger("media_type");
        if (type == 1)
            putIfAbsent(values, "datetaken", values.getAsLong("date_modified") * 1000);
        if (type == 2) {
            putIfAbsent(values, "is_music", 1);
            putIfAbsent(values, "artist", MediaStore.UNKNOWN_STRING);
            putIfAbsent(values, "album", dir != null ? dir.getName() : MediaStore.UNKNOWN_STRING);
            values.put("album_id", nameId("album", values.getAsString("album")));
            values.put("artist_id", nameId("artist", values.getAsString("artist")));
        }
        if ((type == 1 || type == 3) && values.containsKey("width") && values.containsKey("height"))
            putIfAbsent(values, "resolution", values.getAsString("width") + "x" + values.getAsString("height"));
    }

    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (values.containsKey(key) || value == null)
            return;
        if (value instanceof Long)
            values.put(key, (Long) value);
        else if (value instanceof Integer)
            values.put(key, (Integer) value);
        else
            values.put(key, value.toString());
    }

    /** The id of the folder's row, made (with its parents) as the scanner makes folder rows. */
    private long folderId(File dir) {
        if (dir.getParentFile() == null)
            return 0;
        Cursor c = db.query("files", new String[] { "_id" }, "_data = ?", new String[] { dir.getPath() }, null, null, null);
        try {
            if (c.moveToFirst())
                return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("_data", dir.getPath());
        values.put("format", 0x3001);
        values.put("media_type", 0);
        values.put("title", dir.getName());
        values.put("_display_name", dir.getName());
        values.put("parent", folderId(dir.getParentFile()));
        return db.insert("files", null, values);
    }

    private long nameId(String kind, String name) {
        Cursor c = db.query(kind + "_names", new String[] { kind + "_id" }, kind + " = ?", new String[] { name },
                null, null, null);
        try {
            if (c.moveToFirst())
                return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(kind, name);
        return db.insert(kind + "_names", null, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = db.delete(writable(table), where(uri, table, selection), selectionArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = db.update(writable(table), values, where(uri, table, selection), selectionArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String id = id(uri);
        String table = table(uri);
        if (id == null || mediaType(table) == 0 && !table.equals("files"))
            return null;
        return path("SELECT mime_type FROM files WHERE _id = ?", id);
    }

    /**
     * Opens the file of a media row, a thumbnail, or album art: .../audio/albumart/ALBUM_ID and
     * .../audio/media/ID/albumart.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        String path;
        if (s.get(s.size() - 1).equals("albumart")) {
            path = path("SELECT a._data FROM album_art a JOIN files f ON f.album_id = a.album_id WHERE f._id = ?",
                    s.get(s.size() - 2));
        } else {
            String table = writable(table(uri));
            path = path("SELECT _data FROM " + (table.equals("album_art") ? "album_art WHERE album_id" : table + " WHERE _id")
                    + " = ?", id(uri));
        }
        if (path == null)
            throw new FileNotFoundException("No file for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * A thumbnail of an image or video row (ContentResolver.loadThumbnail asks with a size): the
     * one in the thumbnails table, if the row has one; this store makes none.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        if (opts == null || !opts.containsKey(ContentResolver.EXTRA_SIZE))
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        boolean video = table(uri).equals("video");
        String path = path("SELECT _data FROM " + (video ? "videothumbnails WHERE video_id" : "thumbnails WHERE image_id")
                + " = ?", id(uri));
        if (path == null)
            throw new FileNotFoundException("No thumbnail for " + uri);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private String path(String sql, String id) {
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(id) });
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
