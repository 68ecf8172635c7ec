/*
 * Keeps a per-user SQLite table of media change records keyed by userId and path. Searchable
 * fields are copied out of each item's JSON into columns, and the full JSON stays in metadata. The
 * constructor registers schema patches that create the table and later add playlistType, isSync
 * and itemDate, filling them from the stored JSON. upsertChange writes rows and will not overwrite
 * a stored row with an older revision; updateSyncState, deleteAfterRevision and the temp_changes
 * helpers adjust rows. Most list methods run a page query with LIMIT and OFFSET plus a matching
 * COUNT query, then wrap pageIndex, totalSize and contents into an ItemList or MetadataList.
 */
package com.torletro.mediacloud.changes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.mediacloud.SortOrder;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.mediacloud.util.MediaPaths;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every data method is static and, apart from bindAndExecute, works on a SQLiteDatabase that the
 * caller opens and owns; an instance only carries the schema patches to the base class.
 */
public class ChangeStore extends SchemaPatcher {
    /**
     * Log tag shared by the patches and the static methods.
     */
    static final String TAG = ChangeStore.class.getSimpleName();

    public ChangeStore() {
        // Gives the base class the table name and the numbers 1 and 5; the patches below are added
        // in ascending order with versions 1, 2, 3 and 5, and each later one alters the table the
        // first one creates.
        super("changes", 1, 5);

        // Creates the table. The primary key (userId, path) allows one row per user and path.
        // Because path is declared COLLATE NOCASE, the key, equality tests and sorting on path all
        // ignore ASCII case, so two paths that differ only in case collide on insert.
        addPatch(new SchemaPatch(1) {
            @Override
            protected void apply(SQLiteDatabase db) {
                final StringBuilder sb = new StringBuilder();
                sb.append("CREATE TABLE changes (");

                sb.append("userId INTEGER NOT NULL, ");
                sb.append("path TEXT NOT NULL COLLATE NOCASE, ");
                sb.append("revision INTEGER NOT NULL, ");
                sb.append("md5 TEXT COLLATE NOCASE, ");
                // isDeleted and isDir hold 1 or 0: upsertChange stores Java booleans here, and
                // most listings filter on isDir = 0 for files or isDir = 1 for folders.
                sb.append("isDeleted INTEGER, ");
                sb.append("isDir INTEGER, ");
                sb.append("mediaType TEXT COLLATE NOCASE, ");
                sb.append("mimeType TEXT COLLATE NOCASE, ");
                sb.append("albumTitle TEXT COLLATE NOCASE, ");
                sb.append("albumArtist TEXT COLLATE NOCASE, ");
                sb.append("artist TEXT COLLATE NOCASE, ");
                // groupDate is fixed-width year-month-day text written by upsertChange, so plain
                // text ordering of this column is also chronological ordering.
                sb.append("groupDate TEXT, ");
                sb.append("trackNumber INTEGER, ");
                sb.append("displayName TEXT COLLATE NOCASE, ");
                // Item-returning queries parse this column back into JSON; the other columns are
                // copies used to filter, group and sort.
                sb.append("metadata TEXT, ");

                sb.append("PRIMARY KEY (");
                sb.append("userId, ");
                sb.append("path");
                sb.append(") ); ");
                db.execSQL(sb.toString());
            }
        });

        // Add playlistType as its own column, taken from the metadata JSON.
        addPatch(new SchemaPatch(2) {
            @Override
            protected void apply(SQLiteDatabase db) {
                final StringBuilder sb = new StringBuilder();
                // Existing rows get NULL in the new column until the backfill below sets it.
                sb.append("ALTER TABLE changes ");
                sb.append("ADD COLUMN playlistType TEXT COLLATE NOCASE");
                db.execSQL(sb.toString());

                // Fill the new playlistType column from the existing metadata.
                sb.setLength(0);
                // Selects live playlist folders: rows whose path starts with the playlist path but
                // is not that path itself, that are not deleted and that are marked as
                // directories. Only these rows are backfilled; all others keep NULL.
                sb.append("SELECT userId, path, metadata ");
                sb.append("FROM changes ");
                sb.append("WHERE path LIKE ? ");
                sb.append(" AND path != ? ");
                sb.append(" AND isDeleted = 0 ");
                sb.append(" AND isDir = 1");
                final String[] args = new String[] {MediaPaths.getPlaylistPath() + "%", MediaPaths.getPlaylistPath()};
                Cursor cursor = db.rawQuery(sb.toString(), args);
                // With no matching rows there is nothing to fill in; the column added above
                // already exists, so returning early still leaves the new schema in place.
                if (null == cursor || cursor.getCount() <= 0)
                    return;

                // getColumnIndexOrThrow throws IllegalArgumentException if a selected column is
                // absent, which would stop the patch.
                final int colIndexUserId = cursor.getColumnIndexOrThrow("userId");
                final int colIndexPath = cursor.getColumnIndexOrThrow("path");
                final int colIndexMetadata = cursor.getColumnIndexOrThrow("metadata");

                sb.setLength(0);
                // One parameter array is reused for every row; its slots follow the placeholders
                // in order: playlistType, userId, path.
                String[] updateParams = new String[3];
                sb.append("UPDATE changes "); // table name
                sb.append("SET playlistType = ? ");
                sb.append(" WHERE userId = ? ");
                sb.append(" AND path = ?");

                int i = 0;
                // moveToPosition returns false once i passes the last row, which ends the loop; i
                // starts at 0 and advances after each test.
                while (cursor.moveToPosition(i++)) {
                    final int userId = cursor.getInt(colIndexUserId);
                    final String path = cursor.getString(colIndexPath);
                    final String metadata = cursor.getString(colIndexMetadata);
                    // Rows with null or empty metadata are skipped and keep a NULL playlistType.
                    if (TextUtils.isEmpty(metadata))
                        continue;

                    try {
                        // The JSON is rebuilt into a MediaItem, so the playlist type comes from
                        // the same tags accessor that upsertChange uses for new rows.
                        MediaItem item = new MediaItem(new JSONObject(metadata));
                        updateParams[0] = item.tags.getPlaylistType().value;
                        updateParams[1] = String.valueOf(userId);
                        updateParams[2] = path;
                        db.execSQL(sb.toString(), updateParams);
                    } catch (JSONException e) {
                        Log.e(TAG, "Parse playlist JSON of metadata failed: " + path);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Parse playlist type from metadata failed: " + path);
                    }
                }
            }
        });

        // Adds isSync. ALTER TABLE fills existing rows with NULL, which the UPDATE below replaces.
        // Rows inserted later by upsertChange never set isSync, so they stay NULL until
        // updateSyncState writes a value, and a conflicting upsert leaves the stored value
        // untouched.
        addPatch(new SchemaPatch(3) {
            @Override
            protected void apply(SQLiteDatabase db) {
                final StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE changes ");
                sb.append("ADD COLUMN isSync INTEGER");
                db.execSQL(sb.toString());

                // Start every existing item with isSync = 0.
                sb.setLength(0);
                sb.append("UPDATE changes SET isSync = 0");
                db.execSQL(sb.toString());
            }
        });

        // Add itemDate as its own column, taken from the metadata JSON.
        addPatch(new SchemaPatch(5) {
            @Override
            protected void apply(SQLiteDatabase db) {
                final StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE changes ");
                // itemDate is an INTEGER of epoch milliseconds; getFiles, queryChanges and
                // getAlbumFilesByDate sort by it first.
                sb.append("ADD COLUMN ").append("itemDate").append(" INTEGER ");
                db.execSQL(sb.toString());

                // Fill the new itemDate column from the existing metadata.
                sb.setLength(0);
                // Uses the same playlist-folder selection as the playlistType patch, so only live
                // playlist folders receive itemDate here; other rows keep NULL until upsertChange
                // rewrites them.
                sb.append("SELECT userId, path, metadata ");
                sb.append("FROM changes ");
                sb.append("WHERE path LIKE ? ");
                sb.append(" AND path != ? ");
                sb.append(" AND isDeleted = 0 ");
                sb.append(" AND isDir = 1");
                final String[] args = new String[] {MediaPaths.getPlaylistPath() + "%", MediaPaths.getPlaylistPath()};
                Cursor cursor = db.rawQuery(sb.toString(), args);
                if (null == cursor || cursor.getCount() <= 0)
                    return;

                final int colIndexUserId = cursor.getColumnIndexOrThrow("userId");
                final int colIndexPath = cursor.getColumnIndexOrThrow("path");
                final int colIndexMetadata = cursor.getColumnIndexOrThrow("metadata");

                sb.setLength(0);
                String[] updateParams = new String[3];
                sb.append("UPDATE changes "); // table name
                sb.append("SET ").append("itemDate").append(" = ? ");
                sb.append(" WHERE userId = ? ");
                sb.append(" AND path = ?");

                int i = 0;
                while (cursor.moveToPosition(i++)) {
                    final int userId = cursor.getInt(colIndexUserId);
                    final String path = cursor.getString(colIndexPath);
                    final String metadata = cursor.getString(colIndexMetadata);
                    if (TextUtils.isEmpty(metadata))
                        continue;

                    try {
                        // The value filled in here is the item's modified time in milliseconds,
                        // while upsertChange prefers the taken date and uses the modified time
                        // only as a fallback. Only JSONException is caught, so any other exception
                        // from MediaItem propagates out of the patch.
                        long timestamp = new MediaItem(new JSONObject(metadata)).getModifiedMillis();
                        updateParams[0] = String.valueOf(timestamp);
                        updateParams[1] = String.valueOf(userId);
                        updateParams[2] = path;
                        db.execSQL(sb.toString(), updateParams);
                    } catch (JSONException e) {
                        Log.e(TAG, "Parse server timestamp JSON of metadata failed: " + path);
                    }
                }
            }
        });
    }

    /**
     * Writes one item's row into tableName, which needs the columns of changes, including
     * playlistType and itemDate. It tries an insert first. On a constraint conflict it updates the
     * existing row instead, but only when the stored revision is at or below the incoming one.
     * Example: with stored revision 7, incoming 5 updates nothing and logs, while incoming 7 or 8
     * rewrites the row. Columns not put here, such as isSync, keep their stored value on update.
     */
    public static void upsertChange(
        SQLiteDatabase db,
        String tableName,
        int userId,
        MediaItem newItem)
    {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("path", newItem.getString("path"));
        values.put("revision", newItem.getInt("revision"));
        values.put("md5", newItem.getString("md5"));
        // Booleans go in as 1 or 0, matching the isDir = 0 and isDir = 1 filters of the queries.
        values.put("isDeleted", newItem.getAction() == ActionType.DELETE);
        // isDir is derived from the path alone: anything that MediaPaths.isFilePath rejects counts
        // as a directory.
        values.put("isDir", !MediaPaths.isFilePath(newItem.getString("path")));

        // An Undefined media type leaves mediaType out, so it is NULL on insert, and on the update
        // path the old value stays.
        MediaType type = newItem.getMediaType();
        if (type != MediaType.Undefined)
            values.put("mediaType", type.value);
        // An IllegalArgumentException from the playlist type drops the column the same way: NULL
        // on insert, or the old playlistType kept on update.
        try {
            values.put("playlistType", newItem.tags.getPlaylistType().value);
        } catch (IllegalArgumentException e) {}
        values.put("mimeType", newItem.getString("mimeType"));

        values.put("albumTitle", newItem.tags.getString("albumTitle"));
        // albumArtist is filled from getAlbumArtistOrTitle, not the raw tag, and groupByAlbum and
        // getAlbumFiles match on that stored value.
        values.put("albumArtist", newItem.tags.getAlbumArtistOrTitle());
        values.put("artist", newItem.tags.getString("artist"));
        // The timestamp takes the first positive value of three sources: the tag taken date in
        // milliseconds, then clientModified converted from seconds, then the modified time in
        // milliseconds. Example: a taken date of 0 and a clientModified of 1600000000 give
        // 1600000000000.
        long takenMillis = newItem.tags.getTakenDateMillis();
        if (takenMillis <= 0) {
            // No taken date, fall back to the file timestamps.
            takenMillis = newItem.getLong("clientModified") * 1000L;
            if (takenMillis <= 0)
                takenMillis = newItem.getModifiedMillis();
        }
        // groupDate is formatted in the device's default time zone with Locale.US, so the digits
        // stay ASCII, and a new formatter per call means no SimpleDateFormat is shared between
        // threads. A non-positive timestamp leaves groupDate NULL, which getDates skips and
        // getAlbumFilesByDate can never match.
        String dateKey = takenMillis <= 0 ? null :
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(takenMillis));
        values.put("groupDate", dateKey);
        // itemDate below keeps takenMillis even when it is 0 or negative, so such rows still sort
        // by that value while their groupDate is NULL.
        values.put("trackNumber", newItem.tags.getInt("trackNumber"));

        // The same time is stored as itemDate for sorting.
        values.put("itemDate", takenMillis);

        // displayName is the key for name sorting and keyword search; metadata keeps the whole
        // JSON that the queries return.
        values.put("displayName", newItem.getTitle());
        values.put("metadata", newItem.json.toString());

        try {
            // insertOrThrow raises SQLiteConstraintException on a key conflict instead of
            // returning -1, which sends the duplicate into the update branch; a negative id
            // without an exception is only logged.
            long id = db.insertOrThrow(
                    tableName,
                    null,
                    values);
            if (id < 0) {
                Log.w(TAG, "insert failed");
            }
        } catch (SQLiteConstraintException e) {
            // userId and path are taken out of the values because they identify the row in the
            // WHERE clause rather than change it.
            values.remove("userId");
            values.remove("path");
            StringBuilder sb = new StringBuilder();
            sb.append("userId").append(" = ? ")
                .append("AND ").append("path").append(" = ? ")
                .append(" AND ").append("revision").append(" <= ? ");
            String[] params = new String[3];
            params[0] = String.valueOf(userId);
            params[1] = newItem.getString("path");
            params[2] = String.valueOf(newItem.getInt("revision"));
            int count = db.update(
                    tableName,
                    values,
                    sb.toString(),
                    params);
            if (count <= 0) {
                Log.w(TAG, "No record update");
            }
        }
    }

    /**
     * Binds userId to the first parameter and path to the second of a statement that the caller
     * has prepared, then runs it; null and empty paths both bind as SQL NULL. The statement is
     * neither closed nor cleared, so the caller can reuse it, and each call rebinds both
     * parameters.
     */
    public static void bindAndExecute(SQLiteStatement stmt, int userId, String path) {
        stmt.bindLong(1, userId);

        if (TextUtils.isEmpty(path)) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, path);
        }
        stmt.execute();
    }

    /**
     * Removes the user's rows whose revision is above the given one and keeps the rest: with
     * revision 10, rows at 11 and above are deleted and row 10 stays. It always targets the
     * changes table, unlike upsertChange, which takes a table name.
     */
    public static void deleteAfterRevision(
        SQLiteDatabase db,
        int userId,
        int revision)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM changes ")
                .append(" WHERE ").append("userId").append(" = ? ")
                .append("AND ").append("revision").append(" > ? ");

        String[] params = new String[2];
        params[0] = String.valueOf(userId);
        params[1] = String.valueOf(revision);
        db.execSQL(sb.toString(), params);
    }

    /**
     * IF EXISTS makes the drop a no-op when temp_changes is absent, so calling it twice does not
     * throw.
     */
    public static void dropTempChanges(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE IF EXISTS temp_changes");
        db.execSQL(sb.toString());
    }

    /**
     * Query items that also exist in temp_changes with a newer revision than the one stored
     * in changes.
     */
    public static ItemList getTempSyncItems(
        SQLiteDatabase db,
        int userId,
        String pathPrefix,
        int pageIndex)
    {
        // The page size is fixed at 400 here, so pageIndex 2 gives OFFSET 800.
        final int pageSize = 400;
        final String[] cols = new String[] {"metadata"};
        StringBuilder sb = new StringBuilder();
        // Matches files only, under the prefix, with a correlated EXISTS that pairs each changes
        // row with a temp_changes row of the same userId and path. A row qualifies only if its
        // revision is strictly lower than the temp one, so equal revisions do not count.
        // temp_changes must exist, or the query throws and the outer catch logs it.
        sb.append("userId").append(" = ? ")
            .append(" AND ").append("path").append(" LIKE ? ")
            .append(" AND ").append("isDir").append(" = 0 ")
            .append(" AND ").append("EXISTS (SELECT * " +
                "FROM temp_changes " +
                "WHERE changes.").append("userId").append(" = temp_changes.").append("userId")
                .append(" AND changes.").append("path").append(" = temp_changes.").append("path")
                .append(" AND changes.").append("revision").append(" < ").append("temp_changes.").append("revision")
                .append(") ");
        // LIMIT and OFFSET are appended to the selection string. db.query puts the selection last
        // in its SQL when the group, having, order and limit arguments are null, so this clause
        // lands at the end and its two placeholders take the last two arguments.
        sb.append("LIMIT ? OFFSET ?;");

        String[] params = new String[] {
                String.valueOf(userId),
                pathPrefix + "%",
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex)
        };

        // The result JSON carries pageIndex, totalSize and contents, the shape the ItemList
        // constructor receives.
        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.query(
                    "changes",
                    cols,
                    sb.toString(),
                    params,
                    null,
                    null,
                    null);
            // A null cursor yields totalSize 0 and an empty contents array.
            if (null != c) {
                final int colIndexMetadata = c.getColumnIndexOrThrow("metadata");

                // Rows are walked by position; a failed move ends the page early instead of
                // throwing.
                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = c.getString(colIndexMetadata);
                    // Each stored metadata string is parsed back into JSON. A malformed one throws
                    // JSONException, and the catch below then skips the remaining puts, so the
                    // result can lack totalSize and contents.
                    items.put(new JSONObject(metadata));
                }
                c.close();

                // The count repeats the page filter without LIMIT and OFFSET to give the total
                // across all pages, so the two filters have to be changed together.
                sb.setLength(0);
                sb.append("SELECT COUNT(*) " +
                        "FROM changes " +
                        "WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("isDir").append(" = 0 ")
                        .append(" AND ").append("EXISTS (SELECT * " +
                        "FROM temp_changes " +
                        "WHERE changes.").append("userId").append(" = temp_changes.").append("userId")
                        .append(" AND changes.").append("path").append(" = temp_changes.").append("path")
                        .append(" AND changes.").append("revision").append(" < ").append("temp_changes.").append("revision")
                        .append(") ");

                params = new String[] {
                        String.valueOf(userId),
                        pathPrefix + "%"
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    // COUNT(*) returns exactly one row, so moving to the first row and reading
                    // column 0 is enough.
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "getTempSyncItems failed", e);
        }

        return new ItemList(result);
    }

    /**
     * Lists folders anywhere below pathPrefix except the prefix folder itself, since LIKE prefix%
     * also matches deeper paths. The mobile_upload folder under the prefix comes first and the
     * rest follow by displayName. Each returned JSON gets the row's isSync value.
     */
    public static ItemList getFolders(
        SQLiteDatabase db,
        int userId,
        String pathPrefix,
        int pageSize,
        int pageIndex)
    {
        // The CASE expression yields 0 for the mobile_upload path and 1 for every other row, so
        // ordering by it ascending and then by displayName puts that one folder ahead of an
        // alphabetical list.
        final String[] cols = new String[] {
                "isSync",
                "metadata",
                "CASE WHEN path = ? THEN 0 ELSE 1 END AS isMobileUpload" // move mobile_upload to top
        };
        StringBuilder sb = new StringBuilder();
        sb.append("userId").append(" = ? ")
                .append(" AND ").append("path").append(" LIKE ? ")
                .append(" AND ").append("path").append(" != ? ")
                .append(" AND ").append("isDir").append(" = 1 ");
        // ORDER BY and LIMIT ride at the end of the selection string in the same way as in
        // getTempSyncItems.
        sb.append(" ORDER BY isMobileUpload ASC , displayName ASC ");
        sb.append(" LIMIT ? OFFSET ?");

        // The first argument binds to the CASE column above.
        String mobileUploadPath = MediaPaths.toDirectoryPath(pathPrefix + "mobile_upload");
        // Argument order follows the generated SQL: the CASE placeholder in the column list, then
        // userId, the LIKE pattern, the excluded prefix, the page size and the offset. For
        // example, pageSize 50 with pageIndex 3 gives OFFSET 150.
        String[] params = new String[] {
                mobileUploadPath,
                String.valueOf(userId),
                pathPrefix + "%",
                pathPrefix,
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex)
        };

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.query(
                    "changes",
                    cols,
                    sb.toString(),
                    params,
                    null,
                    null,
                    null);
            if (null != c) {
                final int colIndexIsSync = c.getColumnIndexOrThrow("isSync");
                final int colIndexMetadata = c.getColumnIndexOrThrow("metadata");

                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    // isSync lives in its own column, so it is copied into the returned JSON,
                    // replacing any isSync key already present in the stored metadata.
                    int isSync = c.getInt(colIndexIsSync);
                    String metadata = c.getString(colIndexMetadata);
                    JSONObject item = new JSONObject(metadata);
                    item.put("isSync", isSync);
                    items.put(item);
                }
                c.close();

                sb.setLength(0);
                sb.append("SELECT COUNT(*) " +
                        "FROM changes " +
                        "WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("path").append(" != ? ")
                        .append(" AND ").append("isDir").append(" = 1 ");

                // The count query has no CASE column, so its arguments start with userId.
                params = new String[] {
                        String.valueOf(userId),
                        pathPrefix + "%",
                        pathPrefix
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "getFolders failed", e);
        }

        return new ItemList(result);
    }

    /**
     * Lists files under pathPrefix ordered by itemDate and then by displayName, both in the
     * direction given by sortOrder.
     */
    public static ItemList getFiles(
        SQLiteDatabase db,
        int userId,
        String pathPrefix,
        SortOrder sortOrder,
        int pageSize,
        int pageIndex)
    {
        final String[] cols = new String[] {"metadata"};
        StringBuilder sb = new StringBuilder();
        sb.append("userId").append(" = ? ")
            .append(" AND ").append("path").append(" LIKE ? ")
            .append(" AND ").append("isDir").append(" = 0 ");
        // sortOrder.name() is spliced into the SQL text, so SortOrder constant names must be words
        // SQLite accepts after an ORDER BY term, such as ASC or DESC. Rows with a NULL itemDate
        // come first in ascending order and last in descending order.
        sb.append(" ORDER BY itemDate ").append(sortOrder.name());
        sb.append(", displayName ").append(sortOrder.name());
        sb.append(" LIMIT ? OFFSET ?;");

        String[] params = new String[] {
                String.valueOf(userId),
                pathPrefix + "%",
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex)
        };

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.query(
                    "changes",
                    cols,
                    sb.toString(),
                    params,
                    null,
                    null,
                    null);
            if (null != c) {
                final int colIndexMetadata = c.getColumnIndexOrThrow("metadata");

                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = c.getString(colIndexMetadata);
                    items.put(new JSONObject(metadata));
                }
                c.close();

                // The total ignores sortOrder and paging; only the filter decides it.
                sb.setLength(0);
                sb.append("SELECT COUNT(*) " +
                        "FROM changes " +
                        "WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("isDir").append(" = 0 ");

                params = new String[] {
                        String.valueOf(userId),
                        pathPrefix + "%"
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "getFiles failed", e);
        }

        return new ItemList(result);
    }

    /**
     * Lists the files under pathPrefix whose display name holds the keyword, with the sort rules
     * of getFiles; an empty keyword matches every file.
     */
    public static ItemList queryChanges(
        SQLiteDatabase db,
        int userId,
        String pathPrefix,
        String keyword,
        SortOrder sortOrder,
        int pageSize,
        int pageIndex)
    {
        // One WHERE string serves both the page query and the count, so the two always match the
        // same rows; only the page query adds ORDER BY and LIMIT.
        String where = "userId = ? AND path LIKE ? AND isDir = 0 AND displayName LIKE ? ";
        // A null keyword becomes an empty one, giving the pattern %% that matches any non-NULL
        // displayName, while ab becomes %ab%. The keyword is not escaped, so a % or _ inside it
        // acts as a LIKE wildcard, and LIKE ignores ASCII case.
        String pattern = "%" + (keyword == null ? "" : keyword) + "%";
        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);
            // A failure in either query goes to the catch below, which leaves totalSize and
            // contents unset in the result.
            Cursor c = db.rawQuery("SELECT metadata FROM changes WHERE " + where
                    + " ORDER BY itemDate " + sortOrder.name() + ", displayName " + sortOrder.name()
                    + " LIMIT ? OFFSET ?", new String[] {String.valueOf(userId), pathPrefix + "%",
                    pattern, String.valueOf(pageSize), String.valueOf(pageSize * pageIndex)});
            // moveToNext starts before the first row, so the loop reads every row of the page in
            // order.
            while (c.moveToNext()) {
                items.put(new JSONObject(c.getString(0)));
            }
            c.close();
            c = db.rawQuery("SELECT COUNT(*) FROM changes WHERE " + where,
                    new String[] {String.valueOf(userId), pathPrefix + "%", pattern});
            c.moveToFirst();
            result.put("totalSize", c.getInt(0));
            c.close();
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "queryChanges failed", e);
        }

        return new ItemList(result);
    }

    /**
     * Pages through the distinct non-NULL groupDate values of files under pathPrefix, latest
     * first. Each value becomes an empty MediaMetadata whose title is the day text. Example: five
     * files spread over two days give two entries and a totalSize of 2.
     */
    public static MetadataList getDates(
        SQLiteDatabase db,
        int userId,
        String pathPrefix,
        int pageSize,
        int pageIndex)
    {
        String[] params;
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT groupDate ");
        sb.append("FROM changes ");
        sb.append("WHERE ").append("userId").append(" = ? ")
            .append(" AND ").append("path").append(" LIKE ? ")
            .append(" AND ").append("isDir").append(" = 0 ")
            .append(" AND ").append("groupDate").append(" IS NOT NULL ");
        // GROUP BY collapses files of the same day, and because the text is year-month-day, DESC
        // puts the latest day first.
        sb.append(" GROUP BY groupDate ");
        sb.append("ORDER BY groupDate DESC ");
        sb.append(" LIMIT ? OFFSET ?");
        params = new String[] {
            String.valueOf(userId),
            pathPrefix + "%",
            String.valueOf(pageSize),
            String.valueOf(pageSize * pageIndex)
        };

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.rawQuery(sb.toString(), params);
            if (null != c) {
                final int colIndexGroupDate = c.getColumnIndexOrThrow("groupDate");
                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    String groupDate = c.getString(colIndexGroupDate);
                    MediaMetadata dateMeta = MediaMetadata.createEmpty();
                    dateMeta.setTitle(groupDate);
                    // Converting through toString parses a new JSONObject, so the array holds its
                    // own object rather than dateMeta's.
                    items.put(new JSONObject(dateMeta.json.toString()));
                }
                c.close();

                // The count wraps the grouped query in a subquery so that it counts days, not
                // files.
                sb.setLength(0);
                sb.append("SELECT COUNT(*) ");
                sb.append("FROM (SELECT groupDate ");
                sb.append("FROM changes ");
                sb.append("WHERE ").append("userId").append(" = ? ")
                .append(" AND ").append("path").append(" LIKE ? ")
                .append(" AND ").append("isDir").append(" = 0 ")
                .append(" AND ").append("groupDate").append(" IS NOT NULL ");
                sb.append(" GROUP BY groupDate)");

                params = new String[] {
                    String.valueOf(userId),
                    pathPrefix + "%"
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "getDates failed", e);
        }

        return new MetadataList(result);
    }

    /**
     * Lists files under pathPrefix whose groupDate equals the given day text, sorted as in
     * getFiles. groupDate must be in the year-month-day form that upsertChange writes, such as a
     * title returned by getDates; rows with a NULL groupDate never match.
     */
    public static ItemList getAlbumFilesByDate(
            SQLiteDatabase db,
            int userId,
            String pathPrefix,
            String groupDate,
            SortOrder sortOrder,
            int pageSize,
            int pageIndex)
    {
        final String[] cols = new String[] {"metadata"};
        StringBuilder sb = new StringBuilder();
        sb.append("userId").append(" = ? ")
                .append(" AND ").append("path").append(" LIKE ? ")
                .append(" AND ").append("groupDate").append(" = ? ")
                .append(" AND ").append("isDir").append(" = 0 ");
        sb.append(" ORDER BY itemDate ").append(sortOrder.name());
        sb.append(", displayName ").append(sortOrder.name());
        sb.append(" LIMIT ? OFFSET ?;");

        String[] params = new String[] {
                String.valueOf(userId),
                pathPrefix + "%",
                groupDate,
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex),
        };

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.query(
                    "changes",
                    cols,
                    sb.toString(),
                    params,
                    null,
                    null,
                    null);
            if (null != c) {
                final int colIndexMetadata = c.getColumnIndexOrThrow("metadata");

                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = c.getString(colIndexMetadata);
                    items.put(new JSONObject(metadata));
                }
                c.close();

                sb.setLength(0);
                sb.append("SELECT COUNT(*) " +
                        "FROM changes " +
                        "WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("groupDate").append(" = ? ")
                        .append(" AND ").append("isDir").append(" = 0 ");

                params = new String[] {
                        String.valueOf(userId),
                        pathPrefix + "%",
                        groupDate,
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "getFilesForDate failed", e);
        }

        return new ItemList(result);
    }

    /**
     * Returns the single row for userId and path as a MediaItem with isSync copied in, or null
     * when no row exists or any step throws. The path comparison ignores ASCII case because of the
     * column collation, and the finally block closes the cursor on every path.
     */
    public static MediaItem getItem(
            SQLiteDatabase db,
            int userId,
            String path)
    {
        final String[] cols = new String[] {"isSync", "metadata"};
        StringBuilder sb = new StringBuilder();
        sb.append("userId").append(" = ? ")
                .append(" AND ").append("path").append(" = ? ");
        String[] params = new String[] {
                String.valueOf(userId),
                path
        };

        MediaItem item = null;
        Cursor c = null;
        try {
            c = db.query(
                    "changes",
                    cols,
                    sb.toString(),
                    params,
                    null,
                    null,
                    null);
            if (null != c && c.moveToFirst()) {
                final int colIndexIsSync = c.getColumnIndexOrThrow("isSync");
                final int colIndexMetadata = c.getColumnIndexOrThrow("metadata");
                int isSync = c.getInt(colIndexIsSync);
                String metadata = c.getString(colIndexMetadata);
                JSONObject itemJSON = new JSONObject(metadata);
                itemJSON.put("isSync", isSync);
                item = new MediaItem(itemJSON);
            }
        } catch (Exception e) {
            item = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return item;
    }

    /**
     * Returns every playlist folder of the given playlist type under the playlist media-type path,
     * by displayName, without paging; the result's pageIndex is set to 1 regardless. With
     * filterUnsyncedItem, rows whose isSync equals SyncState.UNSYNC's value are dropped, and so
     * are rows with a NULL isSync, because NULL != x is never true in SQL.
     */
    public static ItemList getPlaylists(
        SQLiteDatabase db,
        int userId,
        PlaylistType type,
        boolean filterUnsyncedItem) {
        final String[] cols = new String[] {"isSync", "metadata"};
        StringBuilder sb = new StringBuilder();

        sb.append("userId").append(" = ? ")
            .append(" AND ").append("path").append(" LIKE ? ")
            .append(" AND ").append("mediaType").append(" = ? ")
            .append(" AND ").append("playlistType").append(" = ? ")
            .append(" AND ").append("isDir").append(" = 1 ");
        // Optionally leave out unsynced items
        if (filterUnsyncedItem)
            sb.append(" AND ").append("isSync").append(" != ").append(SyncState.UNSYNC.value).append(" ");
        // The UNSYNC value is written into the SQL as a literal rather than bound, so the count
        // query below appends the same clause under the same flag to keep totalSize consistent.
        sb.append(" ORDER BY ").append("displayName").append(" ASC ");
        String[] params = new String[] {
            String.valueOf(userId),
            MediaPaths.getMediaTypePath(MediaType.Playlist) + "%",
            MediaType.Playlist.value,
            type.value
        };

        JSONObject cursorData = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            cursorData.put("pageIndex", 1);

            Cursor c = db.query(
                    "changes",
                    cols,
                    sb.toString(),
                    params,
                    null,
                    null,
                    null);
            if (null != c) {
                final int colIndexIsSync = c.getColumnIndexOrThrow("isSync");
                final int colIndexMetadata = c.getColumnIndexOrThrow("metadata");

                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    int isSync = c.getInt(colIndexIsSync);
                    String metadata = c.getString(colIndexMetadata);
                    JSONObject item = new JSONObject(metadata);
                    item.put("isSync", isSync);
                    items.put(item);
                }
                c.close();

                sb = new StringBuilder();
                sb.append("SELECT COUNT(*) " +
                        "FROM changes " +
                        "WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("mediaType").append(" = ? ")
                        .append(" AND ").append("playlistType").append(" = ? ")
                        .append(" AND ").append("isDir").append(" = 1 ");
                if (filterUnsyncedItem)
                    sb.append(" AND ").append("isSync").append(" != ").append(SyncState.UNSYNC.value).append(" ");
                params = new String[] {
                    String.valueOf(userId),
                    MediaPaths.getMediaTypePath(MediaType.Playlist) + "%",
                    MediaType.Playlist.value,
                    type.value
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    cursorData.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                cursorData.put("totalSize", 0);
            }
            // Save current items in this page.
            cursorData.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "getPlaylists failed", e);
        }

        return new ItemList(cursorData);
    }

    /**
     * Pages through the distinct (albumTitle, albumArtist) pairs of music files, ordered by title;
     * titles and artists compare without regard to ASCII case because of the column collation. For
     * each pair on the page it fetches one song through getAlbumFiles and uses that song's
     * thumbPath, so a page of 20 albums costs 20 extra lookups plus the count.
     */
    public static MetadataList groupByAlbum(
            SQLiteDatabase db,
            int userId,
            int pageSize,
            int pageIndex)
    {
        String[] params;
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT albumTitle, albumArtist ");
        sb.append("FROM changes ");
        sb.append("WHERE ").append("userId").append(" = ? ")
                .append(" AND ").append("path").append(" LIKE ? ")
                .append(" AND ").append("isDir").append(" = 0 ")
                .append(" AND ").append("albumTitle").append(" IS NOT NULL ");
        sb.append(" GROUP BY albumTitle, albumArtist ");
        sb.append("ORDER BY albumTitle ASC ");
        sb.append(" LIMIT ? OFFSET ?");
        params = new String[] {
                String.valueOf(userId),
                MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex)
        };

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.rawQuery(sb.toString(), params);
            if (null != c) {
                final int colIndexAlbumTitle = c.getColumnIndexOrThrow("albumTitle");
                final int colIndexAlbumArtist = c.getColumnIndexOrThrow("albumArtist");
                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    String albumTitle = c.getString(colIndexAlbumTitle);
                    String albumArtist = c.getString(colIndexAlbumArtist);
                    MediaMetadata albumMeta = MediaMetadata.createEmpty();
                    albumMeta.setAlbumTitle(albumTitle);
                    albumMeta.setAlbumArtist(albumArtist);

                    // Get thumbPath for the album
                    if (!albumTitle.isEmpty()) {
                        String thumbPath = null;
                        List<MediaItem> albumFiles = null;
                        // pageSize 1 with pageIndex 0 fetches only the first track by trackNumber
                        // and then displayName; getAlbumFiles also runs its own COUNT query, whose
                        // result this caller does not use.
                        albumFiles = getAlbumFiles(db, userId, albumTitle, albumArtist, 1, 0).items; // Only need to return 1 item
                        if (albumFiles.size() > 0) {
                            // Take the thumbnail from the first song
                            thumbPath = albumFiles.get(0).tags.getString("thumbPath");
                            // A null or empty thumbPath leaves the album entry without one.
                            if (null != thumbPath && !thumbPath.isEmpty()) {
                                albumMeta.setThumbPath(thumbPath);
                            }
                        }
                    }

                    items.put(new JSONObject(albumMeta.json.toString()));
                }
                c.close();

                // Counts groups through a subquery, so totalSize is the number of album and artist
                // pairs, not songs.
                sb.setLength(0);
                sb.append("SELECT COUNT(*) ");
                sb.append("FROM (SELECT albumTitle, albumArtist ");
                sb.append("FROM changes ");
                sb.append("WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("isDir").append(" = 0 ")
                        .append(" AND ").append("albumTitle").append(" IS NOT NULL ");
                sb.append(" GROUP BY albumTitle, albumArtist)");

                params = new String[] {
                        String.valueOf(userId),
                        MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "groupByAlbum failed", e);
        }

        return new MetadataList(result);
    }

    /**
     * Works like groupByAlbum but groups music files by the artist column alone, and takes each
     * artist's thumbnail from the first song that getArtistFiles returns, ordered by trackNumber
     * and displayName across all of that artist's albums.
     */
    public static MetadataList groupByArtist(
            SQLiteDatabase db,
            int userId,
            int pageSize,
            int pageIndex)
    {
        String[] params;
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT artist ");
        sb.append("FROM changes ");
        sb.append("WHERE ").append("userId").append(" = ? ")
                .append(" AND ").append("path").append(" LIKE ? ")
                .append(" AND ").append("isDir").append(" = 0 ")
                .append(" AND ").append("artist").append(" IS NOT NULL ");
        sb.append(" GROUP BY artist ");
        sb.append("ORDER BY artist ASC ");
        sb.append(" LIMIT ? OFFSET ?");
        params = new String[] {
                String.valueOf(userId),
                MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex)
        };

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.rawQuery(sb.toString(), params);
            if (null != c) {
                final int colIndexArtist = c.getColumnIndexOrThrow("artist");
                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    String artist = c.getString(colIndexArtist);
                    MediaMetadata artistMeta = MediaMetadata.createEmpty();
                    artistMeta.setArtist(artist);

                    // Get thumbPath for the artist
                    if (!TextUtils.isEmpty(artist)) {
                        String thumbPath = null;
                        List<MediaItem> artistFiles = null;
                        artistFiles = getArtistFiles(db, userId, artist, 1, 0).items; // Only need to return 1 item
                        if (artistFiles.size() > 0) {
                            // Take the thumbnail from the first song
                            thumbPath = artistFiles.get(0).tags.getString("thumbPath");
                            if (null != thumbPath && !thumbPath.isEmpty()) {
                                artistMeta.setThumbPath(thumbPath);
                            }
                        }
                    }

                    items.put(new JSONObject(artistMeta.json.toString()));
                }
                c.close();

                sb.setLength(0);
                sb.append("SELECT COUNT(*) ");
                sb.append("FROM (SELECT artist ");
                sb.append("FROM changes ");
                sb.append("WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("isDir").append(" = 0 ")
                        .append(" AND ").append("artist").append(" IS NOT NULL ");
                sb.append(" GROUP BY artist)");

                params = new String[] {
                        String.valueOf(userId),
                        MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "groupByArtist failed", e);
        }

        return new MetadataList(result);
    }

    /**
     * Lists files under the Music media-type path whose mediaType is Music, ordered by
     * displayName. A pageIndex of -1 drops LIMIT and OFFSET, returns every song and reports
     * pageIndex -1; any other index pages normally, so pageIndex 2 with pageSize 30 gives OFFSET
     * 60.
     */
    public static ItemList getSongs(
            SQLiteDatabase db,
            int userId,
            int pageSize,
            int pageIndex)
    {
        final String[] cols = new String[] {"metadata"};
        StringBuilder sb = new StringBuilder();
        String[] params;
        if (pageIndex == -1) { // If pageIndex = -1, return all songs without paging
            sb.append("userId").append(" = ? ")
                    .append(" AND ").append("path").append(" LIKE ? ")
                    .append(" AND ").append("mediaType").append(" = ? ")
                    .append(" AND ").append("isDir").append(" = 0 "); // file
            sb.append(" ORDER BY displayName ASC ");
            params = new String[] {
                    String.valueOf(userId),
                    MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                    MediaType.Music.value
            }.clone();
        } else {
            sb.append("userId").append(" = ? ")
                    .append(" AND ").append("path").append(" LIKE ? ")
                    .append(" AND ").append("mediaType").append(" = ? ")
                    .append(" AND ").append("isDir").append(" = 0 "); // file
            sb.append(" ORDER BY displayName ASC ");
            sb.append(" LIMIT ? OFFSET ?;");
            params = new String[] {
                    String.valueOf(userId),
                    MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                    MediaType.Music.value,
                    String.valueOf(pageSize),
                    String.valueOf(pageSize * pageIndex)
            }.clone();
        }

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.query(
                    "changes",
                    cols,
                    sb.toString(),
                    params,
                    null,
                    null,
                    null);
            if (null != c) {
                final int colIndexMetadata = c.getColumnIndexOrThrow("metadata");

                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = c.getString(colIndexMetadata);
                    items.put(new JSONObject(metadata));
                }
                c.close();

                sb.setLength(0);
                sb.append("SELECT COUNT(*) " +
                        "FROM changes " +
                        "WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("mediaType").append(" = ? ")
                        .append(" AND ").append("isDir").append(" = 0 ");

                // The count is the same in both modes, so totalSize is the full number of songs
                // whether or not the page is limited.
                params = new String[] {
                        String.valueOf(userId),
                        MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                        MediaType.Music.value,
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "getSongs failed", e);
        }

        return new ItemList(result);
    }

    /**
     * Lists music files whose albumTitle and albumArtist equal the arguments, ignoring ASCII case,
     * ordered by trackNumber and then displayName; NULL track numbers sort before numbered ones.
     * groupByAlbum calls it with pageSize 1 to pick a thumbnail.
     */
    public static ItemList getAlbumFiles(
        SQLiteDatabase db,
        int userId,
        String albumTitle,
        String albumArtist,
        int pageSize,
        int pageIndex)
    {
        final String[] cols = new String[] {"metadata"};
        StringBuilder sb = new StringBuilder();
        sb.append("userId").append(" = ? ")
                .append(" AND ").append("path").append(" LIKE ? ")
                .append(" AND ").append("albumTitle").append(" = ? ")
                .append(" AND ").append("albumArtist").append(" = ? ")
                .append(" AND ").append("isDir").append(" = 0 "); // file
        sb.append(" ORDER BY trackNumber ASC ");
        sb.append(", displayName ASC ");
        sb.append(" LIMIT ? OFFSET ?;");

        String[] params = new String[] {
            String.valueOf(userId),
            MediaPaths.getMediaTypePath(MediaType.Music) + "%",
            albumTitle,
            albumArtist,
            String.valueOf(pageSize),
            String.valueOf(pageSize * pageIndex)
        };

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.query(
                    "changes",
                    cols,
                    sb.toString(),
                    params,
                    null,
                    null,
                    null);
            if (null != c) {
                final int colIndexMetadata = c.getColumnIndexOrThrow("metadata");

                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = c.getString(colIndexMetadata);
                    items.put(new JSONObject(metadata));
                }
                c.close();

                sb.setLength(0);
                sb.append("SELECT COUNT(*) " +
                        "FROM changes " +
                        "WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("albumTitle").append(" = ? ")
                        .append(" AND ").append("albumArtist").append(" = ? ")
                        .append(" AND ").append("isDir").append(" = 0 ");

                params = new String[] {
                        String.valueOf(userId),
                        MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                        albumTitle,
                        albumArtist
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "getFiles failed", e);
        }

        return new ItemList(result);
    }

    /**
     * Matches on the artist column alone, so songs from several albums interleave by trackNumber:
     * every track 1 comes before any track 2, with displayName breaking ties.
     */
    public static ItemList getArtistFiles(
            SQLiteDatabase db,
            int userId,
            String artist,
            int pageSize,
            int pageIndex)
    {
        final String[] cols = new String[] {"metadata"};
        StringBuilder sb = new StringBuilder();
        sb.append("userId").append(" = ? ")
                .append(" AND ").append("path").append(" LIKE ? ")
                .append(" AND ").append("artist").append(" = ? ")
                .append(" AND ").append("isDir").append(" = 0 "); // file
        sb.append(" ORDER BY trackNumber ASC ");
        sb.append(", displayName ASC ");
        sb.append(" LIMIT ? OFFSET ?;");

        String[] params = new String[] {
                String.valueOf(userId),
                MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                artist,
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex)
        };

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            result.put("pageIndex", pageIndex);

            Cursor c = db.query(
                    "changes",
                    cols,
                    sb.toString(),
                    params,
                    null,
                    null,
                    null);
            if (null != c) {
                final int colIndexMetadata = c.getColumnIndexOrThrow("metadata");

                for (int i = 0; i < c.getCount(); i++) {
                    if (!c.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = c.getString(colIndexMetadata);
                    items.put(new JSONObject(metadata));
                }
                c.close();

                sb.setLength(0);
                sb.append("SELECT COUNT(*) " +
                        "FROM changes " +
                        "WHERE ").append("userId").append(" = ? ")
                        .append(" AND ").append("path").append(" LIKE ? ")
                        .append(" AND ").append("artist").append(" = ? ")
                        .append(" AND ").append("isDir").append(" = 0 ");

                params = new String[] {
                        String.valueOf(userId),
                        MediaPaths.getMediaTypePath(MediaType.Music) + "%",
                        artist
                };
                c = db.rawQuery(sb.toString(), params);
                if (null != c) {
                    c.moveToFirst();
                    int totalSize = c.getInt(0);
                    // Save the total number of items.
                    result.put("totalSize", totalSize);
                    c.close();
                }
            } else {
                result.put("totalSize", 0);
            }
            // Save current items in this page.
            result.put("contents", items);
        } catch (Exception e) {
            Log.e(TAG, "getFiles failed", e);
        }

        return new ItemList(result);
    }


    /**
     * Sets isSync on the row matching userId and the item's path. It never inserts, so for an item
     * not yet stored through upsertChange it only logs that no record was updated.
     */
    public static void updateSyncState(
        SQLiteDatabase db,
        int userId,
        MediaItem item) {
        ContentValues values = new ContentValues();
        // The value of getSyncState() is stored as is; getPlaylists compares this column against
        // SyncState.UNSYNC.value when filtering.
        values.put("isSync", item.getSyncState().value);

        StringBuilder sb = new StringBuilder();
        sb.append("userId").append(" = ? ")
                .append(" AND ").append("path").append(" = ? ");
        String[] params = new String[2];
        params[0] = String.valueOf(userId);
        params[1] = item.getString("path");

        int count = db.update(
                "changes",
                values,
                sb.toString(),
                params);
        if (count <= 0)
            Log.v(TAG, "No record update");
    }
}
