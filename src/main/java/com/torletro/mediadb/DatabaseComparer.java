/*
 * Compares a snapshot of the app's media database with a reference database kept in the
 * cl_unit_test_db folder on external storage and reports a DbCompareResult. compareDatabases picks
 * the reference, closes the live database and copies it into that folder. It then queries the
 * files table of both with the same columns ordered by _data, and compares the row counts and then
 * the values row by row. findNewestFileBySuffix supplies the reference when the folder has no
 * media.db.
 */
package com.torletro.mediadb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.util.MediaUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class DatabaseComparer {
    private final static String logTag = DatabaseComparer.class.getSimpleName();
    private String[] queryColumns = new String[] {
            "_data",
            "mime_type",
            "title",
            "track",
            "is_music",
            "album_artist",
            "duration",
            "artist",
            "album",
            "media_type"
    };
    /**
     * Returns the sign of the difference rather than casting it to int, because a gap of 2^32 ms
     * would cast to 0 and sort the two files as equal. Newer files sort first.
     */
    private Comparator newestFirst = new Comparator() {
        public int compare(Object o1, Object o2) {
            File file1 = (File) o1;
            File file2 = (File) o2;
            long diff = file2.lastModified() - file1.lastModified();
            return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
        }
    };

    final DbCompareResult compareDatabases() {
        final File testRootFolder = new File(Environment.getExternalStorageDirectory()
                + File.separator + "cl_unit_test_db");

        // The folder's presence is the switch: without it nothing is copied or opened.
        if (!testRootFolder.exists()) {
            return DbCompareResult.DISABLED;
        }

        String baseDatabasePath = null;
        File latestDb = new File(testRootFolder + File.separator + "media.db");
        // A media.db in the folder limits both queries to paths containing /All_Format/; otherwise
        // the newest .db file is the reference and every row is compared.
        boolean onlyScanALlFormatDirectory = true;
        if (!latestDb.exists()) {
            latestDb = findNewestFileBySuffix(testRootFolder, ".db");
            onlyScanALlFormatDirectory = false;
        }

        long newDbId = 0;
        MediaDatabase db = ContentProviderAccessor.getMediaDatabase();
        if (db != null)
            newDbId = db.getMaxId2();
        // The snapshot is named by getMaxId2, for example media1234.db for 1234, or media0.db when
        // no database is available.
        final String currentDatabasePath = testRootFolder + File.separator + "media" +
                Long.toString(newDbId) + ".db";

        final String newDatabasePath = "//data//data//" +
                App.getInstance().getPackageName() + "//databases//media.db";
        db = ContentProviderAccessor.getMediaDatabase();
        if (db != null) {
            // Turning off write-ahead logging folds pending changes into the main file, and
            // closing releases it, so the copy below holds the current data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                db.getWritableDatabase().disableWriteAheadLogging();
            }
            db.close();
        }
        boolean ok = MediaUtils.copyFile(newDatabasePath, currentDatabasePath);
        if (ok) {
            // Registers the snapshot with the media scanner so it appears in the media store.
            MediaScannerConnection.scanFile(App.getInstance(),
                    new String[]{currentDatabasePath}, null, null);
        }

        // This check runs after the copy, so a run with no reference still leaves a snapshot that
        // a later run without media.db can pick as its newest .db file.
        if (latestDb == null || !latestDb.exists()) {
            Log.d(logTag, "databaseTest() skip! due to there is no another database.");
            return DbCompareResult.LACK_ANOTHER_DB;
        } else {
            baseDatabasePath = latestDb.getPath();
        }

        // The reference chosen above can carry this run's snapshot name when an earlier run saw
        // the same max id; comparing that file with itself is skipped.
        if (currentDatabasePath.equals(baseDatabasePath)) {
            Log.d(logTag, "databaseTest() skip! due to only one database.");
            return  DbCompareResult.LACK_ANOTHER_DB;
        }

        SQLiteDatabase baseDatabase = SQLiteDatabase.openOrCreateDatabase(latestDb, null);
        Cursor baseCursor = null;
        try {
            // Ordering by _data lines up rows by path so the loops below can compare by position;
            // a failed query is logged and leaves the cursor null.
            baseCursor = baseDatabase.query("files", queryColumns,
                    onlyScanALlFormatDirectory ? "_data LIKE '%/All_Format/%'" : null, null, null, null,
                    "_data");
        } catch (SQLiteException ex) {
            Log.d(logTag, "databaseTest() query old db failed|!", ex);
        }

        if (baseCursor == null) {
            baseDatabase.close();
            Log.d(logTag, "databaseTest() false, old db cursor is null!!");
            return DbCompareResult.INTERNAL_ERROR;
        }

        SQLiteDatabase testDatabase = SQLiteDatabase.openOrCreateDatabase(new File(currentDatabasePath), null);
        Cursor testCursor = null;
        try {
            testCursor = testDatabase.query("files", queryColumns,
                    onlyScanALlFormatDirectory ? "_data LIKE '%/All_Format/%'" : null, null, null, null,
                    "_data");
        } catch (SQLiteException ex) {
            Log.d(logTag, "databaseTest() query new db failed|!", ex);
        }

        if (testCursor == null) {
            testDatabase.close();
            Log.d(logTag, "databaseTest() false, new db cursor is null!!");
            return DbCompareResult.INTERNAL_ERROR;
        }

        // These indices come from testCursor but are used on baseCursor too, which holds because
        // both queries use the same queryColumns projection.
        final int currentFilePathColumnIndex = testCursor.getColumnIndex("_data");
        final int currentMimeTypeColumnIndex = testCursor.getColumnIndex("mime_type");
        final int currentDurationColumnIndex = testCursor.getColumnIndex("duration");
        final int currentMediaTypeColumnIndex = testCursor.getColumnIndex("media_type");
        final int currentTrackColumnIndex = testCursor.getColumnIndex("track");

        DbCompareResult result = DbCompareResult.SAME;
        // Starts true so that a count mismatch stays different; equal counts reset it before the
        // row loop.
        boolean somethingIsDifferent = true;
        final int baseCount = baseCursor.getCount();
        if (baseCount == testCursor.getCount()) {
            somethingIsDifferent = false;
            String baseCursorValue = null;
            String testCursorValue = null;
            int currentCursorMediaType = 0;
            final int columnCount = testCursor.getColumnCount();
            for (int i = 0; i < baseCount; i++) {
                baseCursor.moveToPosition(i);
                testCursor.moveToPosition(i);
                // The media type comes from the test row and decides whether a duration difference
                // is tolerated.
                currentCursorMediaType = testCursor.getInt(currentMediaTypeColumnIndex);
                for (int j = 0; j < columnCount; j++) {
                    // The path column is never compared as a value; it is only used in logs.
                    if (j != currentFilePathColumnIndex) {
                        boolean base = baseCursor.isNull(j), test = testCursor.isNull(j);
                        if (base != test) {
                            Log.d(logTag, "databaseTest() diff, one value is null, path: " + baseCursor.getString(currentFilePathColumnIndex));
                            Log.d(logTag, "databaseTest() column:" + baseCursor.getColumnName(j) + " base:" + baseCursor.getString(j) + ", test: " + testCursor.getString(j));
                            // Mime type, duration of non-audio media and equal track numbers are tolerated
                            if (j != currentMimeTypeColumnIndex &&
                                    !(j == currentDurationColumnIndex && currentCursorMediaType != 2) &&
                                    !(j == currentTrackColumnIndex && (baseCursor.getInt(j) == testCursor.getInt(j)))) {
                                // break leaves only the column loop; the check after that loop
                                // turns the flag into DIFFERENT and stops at the first differing
                                // row.
                                somethingIsDifferent = true;
                                break;
                            }
                        } else {
                            // Both null counts as equal; otherwise the values are compared as
                            // strings.
                            if (!base) {
                                baseCursorValue = baseCursor.getString(j);
                                testCursorValue = testCursor.getString(j);
                                if (!baseCursorValue.equals(testCursorValue)) {
                                    Log.d(logTag, "databaseTest() diff, value, path: " + baseCursor.getString(currentFilePathColumnIndex));
                                    Log.d(logTag, "databaseTest() column:" + baseCursor.getColumnName(j) + " base:" + baseCursor.getString(j) + ", test: " + testCursor.getString(j));
                                    if (j != currentMimeTypeColumnIndex &&
                                            !(j == currentDurationColumnIndex && currentCursorMediaType != 2) &&
                                            !(j == currentTrackColumnIndex && (baseCursor.getInt(j) == testCursor.getInt(j)))) {
                                        somethingIsDifferent = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (somethingIsDifferent) {
                    result = DbCompareResult.DIFFERENT;
                    Log.d(logTag, "databaseTest() false, value diff, path: " + baseCursor.getString(currentFilePathColumnIndex));
                    break;
                }
            }
        } else {
            // With unequal counts the result is always DIFFERENT_COUNT; this loop only logs the
            // first position whose file names differ, which shows where rows were added or lost.
            String basePath, testPath, baseFileName, testFileName;
            int minCount = Math.min(baseCursor.getCount(), testCursor.getCount());
            for (int i = 0; i < minCount; i++) {
                baseCursor.moveToPosition(i);
                testCursor.moveToPosition(i);
                basePath = baseCursor.getString(currentFilePathColumnIndex);
                testPath = testCursor.getString(currentFilePathColumnIndex);
                baseFileName = MediaPaths.getFileName(basePath);
                testFileName = MediaPaths.getFileName(testPath);
                if (testFileName != null && !testFileName.equals(baseFileName)) {
                    Log.d(logTag, "databaseTest() different index: " + i + ", base path: " + basePath + ", test path: " + testPath);
                    break;
                }
            }

            Log.d(logTag, "databaseTest() false, due to count is different" + " base:" + baseCursor.getCount() + ", test: " + testCursor.getCount());
            result = DbCompareResult.DIFFERENT_COUNT;
        }

        // All four resources are closed on both comparison paths.
        baseCursor.close();
        baseDatabase.close();
        testCursor.close();
        testDatabase.close();
        return result;
    }

    /**
     * Sorts every entry newest first and returns the first whose lowercased path ends with
     * extension, so .DB also matches; directories are included in the search, and an empty folder
     * gives null.
     */
    private File findNewestFileBySuffix(File root, String extension) {
        File[] files = root.listFiles();
        if (files.length == 0)
            return null;

        Arrays.sort(files, newestFirst);
        for (int i = 0; i < files.length; i++) {
            if (files[i].getPath().toLowerCase().endsWith(extension)) {
                return files[i];
            }
        }
        return null;
    }
}
