/*
 * Keeps a local SQLite copy of MediaStore's files table and answers media queries from it once the
 * full scan is recorded as finished; otherwise queries go to the ContentResolver. A lazily created
 * singleton loads the saved per-slot scan progress and MediaStore's highest id, reads storage ids
 * and registers a mount receiver. scanImages, scanAudio and scanVideo page through MediaStore in
 * ascending _id order via scanMediaStore2, addMediaToDB2 and completeMediaData2, commit in batches
 * and save the last id per slot so a later scan resumes after it. scanNewFiles reads recently
 * added or changed rows and hands them to a task; while newFileScanRunning is set, full-scan loops
 * stop at their next check. Tasks run one at a time on a single-thread executor, and scanLock
 * guards scanState and task submission.
 */
package com.torletro.mediadb;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.media.CLMediaInfo;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.spark.media.MediaStoreMusicHandler;
import com.torletro.spark.media.VideoBrowser;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.MediaUtils;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.NewMediaTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentProviderAccessor {

    public static final String TAG = ContentProviderAccessor.class.getSimpleName();
    private static ContentProviderAccessor instance;

    /**
     * LIKE patterns matched against _data to pick MediaStore rows of media_type 0 that are still
     * audio or video files; the constructor replaces the static defaults with getExtraFormats,
     * which may add user extensions.
     */
    private static String[] audioExtPatterns;
    private static String[] videoExtPatterns;

    static final Uri filesUri = MediaStoreUtils.FILES_URI;
    /**
     * Columns read from MediaStore for image rows; each projection is built in a LinkedHashSet, so
     * columns keep insertion order and appear once.
     */
    public static final String[] imageProjection;

    static {
        Set<String> columnSet = new LinkedHashSet<String>();
        columnSet.add("_id");
        columnSet.add("_data");
        columnSet.add("_size");
        columnSet.add("mime_type");
        columnSet.add("title");
        columnSet.add("description");
        columnSet.add("_display_name");
        columnSet.add("orientation");
        columnSet.add("datetaken");
        columnSet.add("bucket_id");
        columnSet.add("bucket_display_name");
        columnSet.add("date_added");
        columnSet.add("date_modified");
        columnSet.add("parent");
        columnSet.add("media_type");
        columnSet.add("storage_id");
        // width and height are requested only on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnSet.add("width");
            columnSet.add("height");
        }

        imageProjection = columnSet.toArray(new String[columnSet.size()]);
    }

    public static final String[] audioProjection;

    static {
        Set<String> columnSet = new LinkedHashSet<String>();
        columnSet.add("_id");
        columnSet.add("_data");
        columnSet.add("_size");
        columnSet.add("mime_type");
        columnSet.add("title");
        columnSet.add("_display_name");
        columnSet.add("artist_id");
        columnSet.add("album_id");
        columnSet.add("track");
        columnSet.add("is_music");
        columnSet.add("duration");
        columnSet.add("artist");
        columnSet.add("album");
        columnSet.add("date_added");
        columnSet.add("date_modified");
        columnSet.add("year");
        columnSet.add("album_artist");
        columnSet.add("parent");
        columnSet.add("bucket_id");
        columnSet.add("bucket_display_name");
        columnSet.add("media_type");
        columnSet.add("storage_id");

        audioProjection = columnSet.toArray(new String[columnSet.size()]);
    }

    public static final String[] videoProjection;

    static {
        Set<String> columnSet = new LinkedHashSet<String>();
        columnSet.add("_id");
        columnSet.add("_data");
        columnSet.add("_size");
        columnSet.add("date_modified");
        columnSet.add("mime_type");
        columnSet.add("title");
        columnSet.add("_display_name");
        columnSet.add("bucket_id");
        columnSet.add("bucket_display_name");
        columnSet.add("description");
        columnSet.add("duration");
        columnSet.add("resolution");
        columnSet.add("date_added");
        columnSet.add("parent");
        columnSet.add("media_type");
        columnSet.add("storage_id");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnSet.add("width");
            columnSet.add("height");
        }

        videoProjection = columnSet.toArray(new String[columnSet.size()]);
    }

    /**
     * Union of the image, audio and video columns, used by scanNewFiles, which reads every kind of
     * row in one query.
     */
    public static final String[] mediaProjection;

    static {
        Set<String> columnSet = new LinkedHashSet<String>();
        columnSet.add("_id");
        columnSet.add("_data");
        columnSet.add("_size");
        columnSet.add("mime_type");
        columnSet.add("title");
        columnSet.add("description");
        columnSet.add("_display_name");
        columnSet.add("orientation");
        columnSet.add("datetaken");
        columnSet.add("bucket_id");
        columnSet.add("bucket_display_name");
        columnSet.add("date_added");
        columnSet.add("date_modified");
        columnSet.add("parent");
        columnSet.add("media_type");
        columnSet.add("storage_id");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnSet.add("width");
            columnSet.add("height");
        }
        columnSet.add("artist_id");
        columnSet.add("album_id");
        columnSet.add("track");
        columnSet.add("is_music");
        columnSet.add("duration");
        columnSet.add("artist");
        columnSet.add("album");
        columnSet.add("year");
        columnSet.add("album_artist");
        columnSet.add("resolution");

        mediaProjection = columnSet.toArray(new String[columnSet.size()]);
    }

    static {
        // Static blocks run in textual order, so these defaults exist before any instance; the
        // constructor overwrites them.
        audioExtPatterns = MediaStoreMusicHandler.secondaryFilePatterns;
        videoExtPatterns = VideoBrowser.videoPatterns;
    }

    protected ContentResolver contentResolver;
    Context appContext;
    public MediaDatabase database;
    /**
     * Both map Integer ids to names and are filled by loadArtistNames and loadAlbumNames;
     * completeMediaData2 calls containsKey on them for rows that carry an id but no name, so they
     * must be loaded first.
     */
    Map artistNameMap = null;
    Map albumNameMap = null;
    /**
     * storageIds holds the distinct storage_id values in the local table; storageIdMap maps each
     * mounted root path to its storage id and is kept current by MediaMountReceiver.
     */
    Set storageIds;
    Map storageIdMap;
    private BroadcastReceiver mediaReceiver = null;
    /**
     * Path to MediaRecord; addMediaToDB2 removes each path it meets, so every entry is matched at
     * most once.
     */
    Map cachedEntries = null;
    public List pendingRequests = new LinkedList();
    /** The same list, under the name the browser uses. */
    public final List listeners = pendingRequests;
    public HufHost hufHost = null;

    /**
     * Guards scanState, newFileScanRunning and the submission of scan tasks.
     */
    public final Object scanLock = new Object();

    /**
     * Highest id recorded in any progress slot; queryMedia sends lookups of larger ids to
     * MediaStore, because the local copy cannot hold them yet.
     */
    private long maxScanId = 0L;
    /**
     * Per-slot target id, indexed like scanProgress; index 0 is never written, and hasPendingScan
     * reports true when any slot holds -1.
     */
    private long[] maxScanIds = {
        0L, 0L, 0L, 0L, 0L, 0L, 0L
    };

    /**
     * Last MediaStore _id copied, per slot, indexed by ScanProgressType.typeId and loaded from
     * scan_info at startup.
     */
    long[] scanProgress = {
        0L, 0L, 0L, 0L, 0L, 0L, 0L
    };

    /**
     * 0 means no priority; otherwise isBlockedByPriority holds back other categories until this
     * category's scan is done.
     */
    public int priorityType = 0;

    public int scanState = ScanState.IDLE;
    /**
     * When set, MediaMountReceiver restarts a full scan on ACTION_MEDIA_SCANNER_FINISHED.
     */
    boolean rescanPending = false;
    public boolean fullScanDone = false;

    public ExecutorService executor;

    /**
     * Starts true so the constructor checks the stored minimum version, which may switch the
     * feature off for the life of the instance.
     */
    public boolean enabled = true;
    /**
     * Set by marker files in initDebugSetting2; forceCLDB makes queryMedia use the local table
     * even before the full scan is done, and forceMediaStore sends every query to MediaStore.
     */
    private boolean forceCLDB = false;
    private boolean forceMediaStore = false;
    /**
     * Set by scanNewFiles; scanMediaStore2 and addMediaToDB2 return early while it is set.
     */
    boolean newFileScanRunning = false;
    /** While set, a finished full scan keeps albums and artists that no file refers to. */
    boolean skipPrune = false;

    /**
     * Passes hasFileInfo as true, so MediaStore is not queried again for extra columns, and
     * forceParse as true, so on Jelly Bean and later the file is parsed whatever its media type.
     */
    void completeNewFileData(String path, long id, int mediaType, ContentValues values) {
        completeMediaData2(path, id, mediaType, true, values, true);
    }

    /**
     * Reuses the map if it exists, refills it from distinct album_id and album pairs, then
     * registers each pair with its MediaStore id.
     */
    void loadAlbumNames() {
        if (albumNameMap == null) {
            albumNameMap = new HashMap();
        } else {
            albumNameMap.clear();
        }
        getDistinctKeyMap2(albumNameMap, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album_id", "album",
            contentResolver);
        // register every MediaStore album with its id in the database
        for (Object item : albumNameMap.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            database.getAlbumId((String) entry.getValue(), ((Integer) entry.getKey()).intValue());
        }
    }

    /**
     * Same steps as loadAlbumNames, for artist_id and artist pairs.
     */
    void loadArtistNames() {
        if (artistNameMap == null) {
            artistNameMap = new HashMap();
        } else {
            artistNameMap.clear();
        }
        getDistinctKeyMap2(artistNameMap, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "artist_id", "artist",
            contentResolver);
        // register every MediaStore artist with its id in the database
        for (Object item : artistNameMap.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            database.getArtistId((String) entry.getValue(), ((Integer) entry.getKey()).intValue());
        }
    }

    /**
     * The order of steps matters: the database must exist before initScanInfo2 reads progress, and
     * storageIdMap must be filled before initDebugSetting2 walks its keys and before the receiver
     * can change it.
     */
    private ContentProviderAccessor() {
        Log.i(TAG, "ExtendMediaManager()");
        appContext = App.getAppContext();

        contentResolver = appContext.getContentResolver();
        if (enabled) {
            // Stays enabled only for a stored minimum version other than -1 and at most 3: 2 keeps
            // it on, while 4 or -1 turns it off, and the constructor then returns with database
            // and executor left null.
            int minVersion = ApplicationPreferences
                .getInstance(appContext).getCLDBMinVersion();
            enabled = (minVersion != -1 && 3 >= minVersion);
        }
        if (!enabled) {
            Log.d(TAG, "ExtendMediaManager() Disable");
            return;
        }

        // One thread means ScanTask and ScanNewFilesTask run one at a time, in the order they were
        // submitted.
        executor = Executors.newSingleThreadExecutor();
        database = new MediaDatabase(appContext);

        initScanInfo2();
        // Requires slot 1 to be nonzero and slots 1, 2, 3, 5 and 6 to hold the same id, e.g. all
        // 500 gives true; slot 4 is not compared here, while markScanComplete uses isScanDone2(0),
        // which checks all six.
        fullScanDone = (scanProgress[1] != 0)
            && (scanProgress[1] == scanProgress[2])
            && (scanProgress[2] == scanProgress[3])
            && (scanProgress[3] == scanProgress[5])
            && (scanProgress[5] == scanProgress[6]);
        initMaxScanId2();

        storageIdMap = MediaUtils.getStorageIdMap(appContext);
        mediaReceiver = new MediaMountReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry file: URIs, and a filter with no data scheme would match only
        // intents without data.
        filter.addDataScheme("file");
        appContext.registerReceiver(mediaReceiver, filter);
        initDebugSetting2();

        // Read once here; queryMedia compares these ids with the storage ids of the volumes now
        // mounted.
        storageIds = database.getDistinctValues("storage_id");
        audioExtPatterns = getExtraFormats(2);
        videoExtPatterns = getExtraFormats(3);
    }

    /**
     * Creates the instance on first use under the class lock; the first call runs the constructor,
     * which opens the database and registers a receiver.
     */
    public static ContentProviderAccessor getInstance() {
        if (instance == null) {
            synchronized (ContentProviderAccessor.class) {
                if (instance == null) {
                    instance = new ContentProviderAccessor();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when the constructor disabled the feature, because database is then never
     * assigned.
     */
    public static MediaDatabase getDatabase() {
        return getInstance().database;
    }

    /** The local copy of MediaStore, or null while the feature is disabled. */
    public static MediaDatabase getMediaDatabase() {
        return getDatabase();
    }

    public void setHufHost(HufHost host) {
        hufHost = host;
    }

    /** Starts a full scan, from the beginning when reScan is set. */
    public final void refresh(boolean reScan) {
        scanInternal(reScan);
    }

    /** Copies the rows added or changed since the time given, then runs afterScan. */
    public final void queryMediaSince(Long lastBrowseTime, Runnable afterScan) {
        scanNewFiles(lastBrowseTime, afterScan);
    }

    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryMedia(uri, projection, selection, selectionArgs, sortOrder);
    }

    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return delete2(uri, selection, selectionArgs);
    }

    /** Queries are answered from the local copy once every slot of the full scan is done. */
    static void markScanComplete(ContentProviderAccessor scanner) {
        scanner.fullScanDone = scanner.isScanDone2(0);
    }

    /** Drops the albums and artists that no stored file refers to any more. */
    static void removeStaleEntries(ContentProviderAccessor scanner) {
        SQLiteDatabase db = scanner.database.getWritableDatabase();
        db.execSQL("DELETE FROM albums WHERE album_id NOT IN (SELECT album_id FROM files WHERE album_id IS NOT NULL)");
        db.execSQL("DELETE FROM artists WHERE artist_id NOT IN (SELECT artist_id FROM files WHERE artist_id IS NOT NULL)");
    }

    /**
     * Looks for marker files under each mounted root; _cl_force_database wins and ends the loop,
     * clearing forceMediaStore even if an earlier root had set it, while _cl_force_media_store
     * alone sets only forceMediaStore.
     */
    private void initDebugSetting2() {
        Set pathNames = storageIdMap.keySet();
        for (Object path : pathNames) {
            File validFile = new File(path + "/_cl_force_database");
            if (validFile.exists()) {
                forceCLDB = true;
                forceMediaStore = false;
                break;
            }
            validFile = new File(path + "/_cl_force_media_store");
            if (validFile.exists()) {
                forceMediaStore = true;
            }
        }
        Log.i(TAG, "initDebugSetting() force MediaStore: " + forceMediaStore + ", force CL DB: " + forceCLDB);
    }

    /**
     * Uses the local table only when it is forced, or when MediaStore is not forced and the full
     * scan is done, and when the URI maps to a table; lookups of ids not yet copied go to
     * MediaStore.
     */
    public final Cursor queryMedia(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        if (enabled) {
            String table = null;
            if (forceCLDB || (!forceMediaStore && fullScanDone)) {
                table = getMediaTypeForUri(uri);
            }
            // Example: with maxScanId 1200, selection "_id=?" and argument "1350" the query goes
            // to MediaStore.
            if (table != null && selection != null && selectionArgs != null &&
                selectionArgs.length == 1 && (selection.equals("(_id = ?)") || selection.equals("_id=?")) &&
                MediaUtils.parseLong(selectionArgs[0]) > maxScanId) {
                table = null;
            }
            // Same check for item URIs whose last segment is a numeric id, e.g. one ending in
            // 1350.
            String itemId = uri.getLastPathSegment();
            if (table != null && itemId != null && TextUtils.isDigitsOnly(itemId)
                && MediaUtils.parseLong(itemId) > maxScanId) {
                table = null;
            }
            if (table != null) {
                SQLiteDatabase db = database.getWritableDatabase();

                // Storage ids present in the local table but not mounted now are excluded, so rows
                // on removed volumes are not returned; e.g. storageIds {1, 2} with only 1 mounted
                // adds "storage_id not in(2)".
                List restrictStorage = new LinkedList();
                for (Object storageId : storageIds) {
                    if (!storageIdMap.containsValue(storageId)) {
                        restrictStorage.add(storageId);
                    }
                }
                // Look up data in database
                result = db.query(table, projection, appendRestrictStorage2(restrictStorage,
                    appendUriId(uri, selection)), selectionArgs, null, null, sortOrder
                );
            }
        }
        // Also covers a disabled feature and a local query that returned null.
        if (result == null) {
            result = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        return result;
    }

    /**
     * Returns the local table name, or null for URIs that are not media URIs; the images, audio
     * and video URIs are tested before the files URI, and contains() also matches item URIs that
     * end in an id.
     */
    private static String getMediaTypeForUri(Uri uri) {
        String result = null;
        if (MediaStoreUtils.isMediaUri(uri)) {
            String uriString = uri.toString();
            if (uriString.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                result = "image";
            } else if (uriString.contains(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                result = "audio";
            } else if (uriString.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                result = "video";
            } else if (uriString.contains(ContentProviderAccessor.filesUri.toString())) {
                result = "files";
            }
        }
        return result;
    }

    /** Restricts the selection to the id at the end of an item URI; other URIs keep it as is. */
    private static String appendUriId(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (id == null || !TextUtils.isDigitsOnly(id)) {
            return selection;
        }
        if (selection == null || selection.length() == 0) {
            return "_id=" + id;
        }
        // Example: id 42 with selection "title like ?" gives "_id=42 and (title like ?)".
        return "_id=" + id + " and (" + selection + ")";
    }

    /**
     * If the URI maps to a table, the same selection, narrowed to the id of an item URI, is
     * applied to the local files table. The MediaStore delete always runs, and only its count is
     * returned.
     */
    public final int delete2(Uri uri, String selection, String[] selectionArgs) {
        if (enabled) {
            String table = getMediaTypeForUri(uri);
            if (table != null) {
                SQLiteDatabase db = database.getWritableDatabase();
                int result = db.delete("files", appendUriId(uri, selection), selectionArgs);
                Log.i(TAG, "delete() " + uri + ", result: " + result);
            }
        }
        return contentResolver.delete(uri, selection, selectionArgs);
    }

    /**
     * Types 1 to 3 check slots mediaType and mediaType + 3, e.g. 2 checks slots 2 and 5; 0 checks
     * all six, and any other type gives false.
     */
    public final boolean isScanDone2(int mediaType) {
        boolean result = false;
        if (mediaType < 0 || mediaType > 3) {
            Log.i(TAG, "isScanDone() skip!! mediaType " + mediaType);
        } else if (mediaType == 0) {
            result = (scanProgress[1] >= maxScanIds[1] &&
                scanProgress[4] >= maxScanIds[4] &&
                scanProgress[2] >= maxScanIds[2] &&
                scanProgress[5] >= maxScanIds[5] &&
                scanProgress[3] >= maxScanIds[3] &&
                scanProgress[6] >= maxScanIds[6]);
        } else {
            result = (scanProgress[mediaType] >= maxScanIds[mediaType] &&
                scanProgress[mediaType + 3] >= maxScanIds[mediaType + 3]);
        }

        return result;
    }

    /**
     * Blocks only when a priority is set, the category differs from it, and the priority category
     * is not done; e.g. priority 3 with category 1 blocks until isScanDone2(3).
     */
    private boolean isBlockedByPriority(int category) {
        return !(priorityType == 0 || priorityType == category
            || isScanDone2(priorityType));
    }

    /**
     * maxScanIds is refreshed before the check, so each request measures against MediaStore's
     * current highest id.
     */
    public final void scanInternal(boolean reScan) {
        if (!enabled) {
            Log.d(TAG, "scanInternalAsync() skip due to disable CL DB!!, rescan: " + reScan);
            return;
        }
        initMaxScanId2();
        synchronized (scanLock) {
            if (scanState == ScanState.SCANNING) {
                Log.i(TAG, "scanInternalAsync() skip due to scanning, rescan: " + reScan);
                return;
            }

            // While a new-file scan runs, scanState is left alone, but the task is still queued on
            // the executor behind it.
            if (!newFileScanRunning) {
                scanState = ScanState.SCANNING;
            }
            new ScanTask(this, (byte) 0).executeOnExecutor(executor, reScan);
        }
    }

    /**
     * The MediaStore query runs on the calling thread and only the storing work goes to the
     * executor; afterScanNewFile runs at once on each early return: disabled, time 0, null cursor
     * or no rows.
     */
    public final void scanNewFiles(long lastBrowseTime, final Runnable afterScanNewFile) {
        if (enabled && database != null) {
            if (lastBrowseTime == 0) {
                Log.w(TAG, "scanNewFileAsync() skip due to lastBrowseTime = 0!");
                afterScanNewFile.run();
                return;
            }
        } else {
            Log.w(TAG, "scanNewFileAsync() skip due to disable CL DB!!, lastBrowseTime: " + lastBrowseTime);
            afterScanNewFile.run();
            return;
        }
        /* query new files */
        ArrayList<ContentValues> valuesList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Video patterns first, then audio patterns not already present, so each pattern is
            // bound once.
            List<String> extPatternList = new LinkedList<String>(
                Arrays.asList(videoExtPatterns)
            );
            for (String ext : audioExtPatterns) {
                if (!extPatternList.contains(ext)) {
                    extPatternList.add(ext);
                }
            }
            String[] selectionArgs = extPatternList.toArray(new String[0]);
            StringBuilder selection = new StringBuilder();
            appendDataLikeClause(selection, selectionArgs);
            StringBuilder selectionBuilder = new StringBuilder("");
            // Example: time 1000 and two patterns give "(date_added >= 1000 or date_modified >=
            // 1000) and ((media_type in (1, 2, 3)) or (media_type = 0 and (_data like ? or _data
            // like ? )))".
            selectionBuilder.append("(date_added >= ").append(lastBrowseTime)
                .append(" or date_modified >= ").append(lastBrowseTime).append(")");
            selectionBuilder.append(" and (");
            selectionBuilder.append("(media_type in (1, 2, 3))");
            if (selectionArgs != null && selectionArgs.length > 0) {
                selectionBuilder.append(" or (media_type = 0 and ")
                    .append(selection).append("))");
            } else {
                selectionBuilder.append(")");
            }
            cursor = contentResolver.query(filesUri, mediaProjection,
                selectionBuilder.toString(), selectionArgs, null
            );
            if (cursor == null) {
                Log.w(TAG, "scanNewFileTask() skip!! due to null cursor");
                afterScanNewFile.run();
                return;
            }

            int cursorCount = cursor.getCount();
            if (cursorCount == 0) {
                Log.d(TAG, "scanNewFileTask() skip!! due to no data, lastBrowseTime "
                    + lastBrowseTime);
                afterScanNewFile.run();
                return;
            }

            Log.d(TAG, "scanNewFileTask() new file num: " + cursorCount
                + " , lastBrowseTime " + lastBrowseTime
            );

            MediaCursorMapper mapper = new MediaCursorMapper(cursor);
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                mapper.fillValues(cursor, values);
                valuesList.add(values);
            }
        } catch (android.database.sqlite.SQLiteException ex) {
            Log.e(TAG, "scanNewFileTask() query failed!!", ex);
        } catch (SecurityException ex) {
            Log.d(TAG, "scanNewFileTask() query failed!!");
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // start task
        synchronized (scanLock) {
            // The rows, whether a full scan was running and the callback go to the task; setting
            // newFileScanRunning under the lock makes running full-scan loops stop at their next
            // check.
            boolean hadScanTask = scanState == ScanState.SCANNING;
            newFileScanRunning = true;
            scanState = ScanState.SCANNING;
            new ScanNewFilesTask(this, (byte) 0).executeOnExecutor(executor, valuesList, hadScanTask,
                afterScanNewFile
            );
        }
    }

    public final void scanImages() {
        scanMediaStore2(ScanProgressType.IMAGE, 1,
            ContentProviderAccessor.filesUri, imageProjection,
            null
        );
    }

    /**
     * Two passes with separate progress slots: rows typed as audio, then media_type 0 rows whose
     * path matches an audio pattern.
     */
    public final void scanAudio() {
        scanMediaStore2(ScanProgressType.AUDIO, 2,
            ContentProviderAccessor.filesUri, audioProjection,
            null
        );
        scanMediaStore2(ScanProgressType.AUDIO_EXT, 0,
            ContentProviderAccessor.filesUri, audioProjection,
            audioExtPatterns
        );
    }

    /**
     * Same two passes as scanAudio, for video types and video patterns.
     */
    public final void scanVideo() {
        scanMediaStore2(ScanProgressType.VIDEO, 3,
            ContentProviderAccessor.filesUri, videoProjection,
            null
        );
        scanMediaStore2(ScanProgressType.VIDEO_EXT, 0,
            ContentProviderAccessor.filesUri, videoProjection,
            videoExtPatterns
        );
    }

    /**
     * Reads the rows after the saved id for one slot, stores them through addMediaToDB2, then
     * saves how far it got; newFileScanRunning is checked again before each costly step.
     */
    private void scanMediaStore2(ScanProgressType scanProgressType, int mediaType,
                                 Uri fileUri, String[] projection, String[] extPattern) {
        if (newFileScanRunning) {
            return;
        }
        if (isBlockedByPriority(scanProgressType.category)) {
            Log.i(TAG, "scanMediaStore() skip! due to low priority "
                + MediaStoreUtils.getMediaTypeName(scanProgressType.category));
            return;
        }

        long lastId = scanProgress[scanProgressType.typeId];
        long maxId = maxScanIds[scanProgressType.typeId];
        // A slot at 0 always runs, so a first scan is not skipped when MediaStore's maximum is
        // also 0.
        if (lastId > 0 && lastId == maxId) {
            Log.i(TAG, "scanMediaStore() skip! due to lastScan == maxFile "
                + MediaStoreUtils.getMediaTypeName(scanProgressType.category));
            return;
        }
        if (newFileScanRunning) {
            return;
        }

        long startTime = System.nanoTime();

        StringBuilder selection = new StringBuilder();
        // Example: media type 2, saved id 300 and one pattern give "media_type = 2 and _id>300 and
        // (_data like ? )".
        if (MediaStoreUtils.isInFilesUri(fileUri)) {
            selection.append("media_type = " + mediaType);
        }
        if (lastId > 0) {
            if (selection.length() > 0) {
                selection.append(" and ");
            }
            selection.append("_id>").append(lastId);
        }
        appendDataLikeClause(selection, extPattern);
        if (newFileScanRunning) {
            return;
        }
        String order = MediaStore.MediaColumns._ID + " ASC";
        int cursorCount = 0;
        Cursor cursor = null;
        int lastProgress = -1;
        long queryTime = startTime;
        try {
            cursor = contentResolver.query(fileUri, projection, selection.toString(), extPattern, order);
            if (cursor == null) {
                Log.w(TAG, "scanMediaStore() skip!! due to null cursor");
                return;
            }

            queryTime = System.nanoTime();
            cursorCount = cursor.getCount();
            // No rows after the saved id means everything up to the maximum is copied, so the slot
            // is moved to maxId.
            if (cursorCount == 0) {
                lastProgress = -1;
                lastId = maxId;
            } else {
                // lastProgress is the index of the last row handled; the final row records maxId
                // so the slot reaches its target, e.g. 250 rows returning 249 saves maxId, while
                // 99 saves the _id of row 99; -1 leaves the id unchanged, so nothing is written.
                lastProgress = addMediaToDB2(cursor, scanProgressType, MediaStoreUtils.isInFilesUri(fileUri));
                if (lastProgress >= 0) {
                    if (lastProgress == cursorCount - 1) {
                        lastId = maxId;
                    } else {
                        cursor.moveToPosition(lastProgress);
                        lastId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                }
            }

            updateScanProgress2(null, scanProgressType, lastId);
        } catch (android.database.sqlite.SQLiteException ex) {
            Log.e(TAG, "scanMediaStore() query failed!!", ex);
        } catch (SecurityException ex) {
            Log.d(TAG, "scanMediaStore() query failed!!");
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // The times are nanoTime differences shown in seconds.
        long addMediaToDBTime = System.nanoTime();
        Log.i(TAG, "scanMediaStore() [perf] " + MediaStoreUtils.getMediaTypeName(mediaType)
            + ", uri: " + fileUri + ", progress: " + (lastProgress + 1) + "/" + cursorCount
            + ", query: " + ((queryTime - startTime) / 1e9f)
            + ", addMediaToDB: " + ((addMediaToDBTime - queryTime) / 1e9f)
            + ", total: " + ((addMediaToDBTime - startTime) / 1e9f)
        );
    }

    /**
     * Copies cursor rows into the files table in transactions of up to 100 rows and returns the
     * index of the last row handled, or -1 when there is no cursor or a new-file scan is running;
     * rows whose cached date matches are not parsed again.
     */
    private int addMediaToDB2(Cursor cursor, ScanProgressType scanProgressType, boolean fromFilesUri) {
        if (cursor == null || newFileScanRunning) {
            return -1;
        }

        ContentValues values = new ContentValues();
        SQLiteDatabase db = database.getWritableDatabase();
        MediaCursorMapper mapper = new MediaCursorMapper(cursor);
        int cursorCount = cursor.getCount();
        long lastId = 0;
        int countAdded = 0;
        int countChanged = 0;
        int mediaType = scanProgressType.category;
        int i = 0;
        int lastCommitted = -1;

        try {
            for (; i < cursorCount; ++i) {
                // If a batch is open, only rows up to the last commit count, because the finally
                // block rolls the open batch back.
                if (newFileScanRunning) {
                    // the pending batch is rolled back
                    return db.inTransaction() ? lastCommitted : i - 1;
                }

                // The rows before this one stay and are committed after the loop, so i - 1 is
                // returned.
                if (isBlockedByPriority(mediaType)) {
                    break;
                }

                /* get additional info */
                values.clear();
                cursor.moveToPosition(i);
                if (cursor != null) {
                    lastId = cursor.getLong(mapper.idIndex);
                    values.put("_id", lastId);
                } else {
                    lastId = -1;
                }
                String path = null;
                if (cursor != null && mapper.dataIndex >= 0 && !cursor.isNull(mapper.dataIndex)) {
                    path = cursor.getString(mapper.dataIndex);
                    values.put("_data", path);
                }
                // A row without _data is skipped but still counts as handled, so progress can move
                // past it.
                if (path == null) {
                    Log.w(TAG, "addMediaToDB() path is null!!");
                    continue;
                }

                if (cachedEntries != null && cachedEntries.containsKey(path)) {
                    MediaRecord mediaItem = (MediaRecord) cachedEntries.get(path);
                    cachedEntries.remove(path);
                    long new_date = -1;
                    if (cursor != null && mapper.dateModifiedIndex >= 0
                        && !cursor.isNull(mapper.dateModifiedIndex)) {
                        new_date = cursor.getLong(mapper.dateModifiedIndex);
                        values.put("date_modified", new_date);
                    }

                    // Same date_modified means the stored row is current; only a changed _id is
                    // written, looked up by path, and the row needs no parse.
                    if (new_date >= 0 && mediaItem.dateModified == new_date) {
                        if (mediaItem.id != lastId) {
                            values.clear();
                            values.put("_id", lastId);
                            if (!db.inTransaction()) {
                                db.beginTransaction();
                            }
                            if (database.updateMediaByPath(path, values)) {
                                countChanged++;
                                Log.i(TAG, " addMediaToDB() update Id, path: " + path);
                            } else {
                                Log.i(TAG,
                                    "addMediaToDB() update Id, failed!, path: "
                                        + path);
                            }
                        }
                        continue;
                    }
                }

                // Cursor columns first, then derived ones; fromFilesUri serves as hasFileInfo, so
                // rows read from the files URI trigger no second MediaStore query each.
                mapper.fillValues(cursor, values);
                completeMediaData2(path, lastId, mediaType, fromFilesUri, values, false);

                if (!values.containsKey("storage_id")) {
                    Log.w(TAG, "addMediaToDB() no storage_id!! " + path);
                }

                if (!db.inTransaction()) {
                    db.beginTransaction();
                }

                // Add to database
                try {
                    long result = db.insertOrThrow("files", null, values);
                    if (result < 0) {
                        Log.w(TAG, "addMediaToDB() insert failed!! " + path);
                    } else {
                        countAdded++;
                    }
                } catch (SQLiteConstraintException e) {
                    boolean updated;
                    if (path == null) {
                        updated = database.updateMediaById(lastId, values);
                    } else {
                        StringBuilder where = new StringBuilder();
                        where.append("_id").append(" = ").append(lastId)
                            .append(" or ").append("_data").append(" = ?");
                        updated = database.updateRow("files", values, where.toString(), new String[]{path}) > 0;
                    }
                    if (updated) {
                        countChanged++;
                        Log.d(TAG, "addMediaToDB() update DB, path: " + path);
                    } else {
                        Log.w(TAG, "addMediaToDB() update DB failed!! path: " + path);
                    }
                }

                // Commits every 100th row (i = 99, 199, …) or sooner when database.activeWrites is
                // above 0, and saves progress after each commit; e.g. i = 99 commits rows 0 to 99
                // and saves the _id of row 99.
                if ((i + 1) % 100 == 0 || database.activeWrites.get() > 0) {
                    Log.i(TAG, "addMediaToDB() endTransaction. index: " + i);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    lastCommitted = i;
                    values.clear();
                    updateScanProgress2(values, scanProgressType, lastId);
                }
            }
            // Marks the last partial batch as successful; the finally block commits it, or rolls
            // it back after an early return or exception.
            if (db.inTransaction()) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        Log.i(TAG, "addMediaToDB() final id " + lastId + ", insert: " + countAdded + ", update: " + countChanged);

        return i - 1;
    }

    /**
     * Fills the columns MediaStore did not give: storage id from the path, extra MediaStore
     * columns when hasFileInfo is false, file extension, names from the id maps, parsed tags, a
     * default media type and the new-file mark.
     */
    final void completeMediaData2(String path, long id, int mediaType, boolean hasFileInfo, ContentValues values, boolean forceParse) {

        // The first mounted root whose path appears in the file path gives the storage id, so map
        // order decides between nested roots.
        if (!values.containsKey("storage_id")) {
            Set storageIdMapKS = storageIdMap.keySet();
            for (Object storageName : storageIdMapKS) {
                if (path.contains((String) storageName)) {
                    values.put("storage_id", (Integer) storageIdMap.get(storageName));
                    break;
                }
            }
        }

        if (!hasFileInfo) {
            getFileInformation(id, values);
        }

        String ext = MediaUtils.getFileExtension(path);
        if (ext != null && ext.length() > 0) {
            values.put("file_ext", ext.toLowerCase());
        }
        // MediaStore's own type, 0 when the row has none.
        int newMediaType = 0;
        if (!values.containsKey("media_type")) {
            newMediaType = 0;
        } else {
            newMediaType = values.getAsInteger("media_type");
        }

        // album_id must be an Integer here; a missing map entry leaves the name unset and is only
        // logged.
        if (values.containsKey("album_id") &&
            !values.containsKey("album")) {
            int album_id = (Integer) values.get("album_id");
            if (albumNameMap.containsKey(album_id)) {
                values.put("album", (String) albumNameMap.get(album_id));
            } else {
                Log.w(TAG, "completeMediaData() Can't find album with album_id: " + album_id);
            }
        }
        if (values.containsKey("artist_id") &&
            !values.containsKey("artist")) {
            int artist_id = (Integer) values.get("artist_id");
            if (artistNameMap.containsKey(artist_id)) {
                values.put("artist", (String) artistNameMap.get(artist_id));
            } else {
                Log.w(TAG, "completeMediaData() Can't find artist with artist_id: " + artist_id);
            }
        }

        // Parses only on Jelly Bean and later, for forced, audio or video rows, and only when a
        // flag bit is set: one for an untyped row, one for a missing duration, one for forced or
        // audio rows; a typed video row with a duration is not parsed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (forceParse || mediaType == 2 || mediaType == 3) {
                long extendCode = 0;
                if (newMediaType == 0) {
                    extendCode |= 0x2000000000000000L;
                }
                if (!values.containsKey("duration")) {
                    extendCode |= 0x80000000000000L;
                }
                if (forceParse || mediaType == 2) {
                    extendCode |= 0x4000000000000000L;
                }

                if (extendCode != 0) {
                    Log.d(TAG, "completeMediaData() CLMediaInfo.parse path:" + path);
                    try {
                        ContentValues infoValues = CLMediaInfo.parse(path);
                        // A parsed year of 0 is dropped so it is not stored.
                        if (infoValues.containsKey("year")) {
                            Integer yearInteger = infoValues.getAsInteger("year");
                            if (yearInteger.intValue() == 0) {
                                infoValues.remove("year");
                            }
                        }
                        String album;
                        String artist;
                        int infoMediaType;
                        // Without a parsed media type, the parsed album and artist are dropped and
                        // MediaStore's type stands in.
                        if (infoValues.containsKey("media_type")) {
                            infoMediaType = infoValues.getAsInteger("media_type");
                        } else {
                            infoValues.remove("album");
                            infoValues.remove("artist");
                            infoMediaType = newMediaType;
                        }
                        // is_music is set to 1 when the parser finds audio in a row MediaStore
                        // typed otherwise; MediaStore's album and artist take precedence over
                        // parsed ones.
                        if (infoMediaType == 2) {
                            if (infoMediaType != newMediaType) {
                                values.put("is_music", 1);
                            }
                            if (values.containsKey("album")) {
                                infoValues.remove("album");
                            } else {
                                album = null;
                                if (infoValues.containsKey("album")) {
                                    String temp = infoValues.getAsString("album");
                                    // A trimmed, non-empty tag is registered with id 0 and reaches
                                    // values through the putAll below, since album is still unset
                                    // in values.
                                    if (temp != null && (temp = temp.trim()).length() > 0 &&
                                        (!values.containsKey("album") ||
                                            !values.getAsString("album").equals(temp))) {
                                        long albumId = database.getAlbumId(temp, 0);
                                        album = temp;
                                        values.put("album_id", albumId);
                                        extendCode |= 0x4000000L;
                                    } else {
                                        infoValues.remove("album");
                                    }
                                }
                                // With no usable tag, the album becomes the parent folder name
                                // from MediaPaths, registered for its id.
                                if (album == null) {
                                    String parentFolderName = MediaPaths.getParentFolderName(path);
                                    values.put("album", parentFolderName);
                                    int albumId = database.getAlbumId(parentFolderName, 0);
                                    values.put("album_id", albumId);
                                    Log.d(TAG, "completeMediaData() Can't find get id:" + values.get("album_id"));
                                }
                            }
                            if (values.containsKey("artist")) {
                                infoValues.remove("artist");
                            } else {
                                artist = null;
                                if (infoValues.containsKey("artist")) {
                                    String temp = infoValues.getAsString("artist");
                                    if (temp != null &&
                                        (temp = temp.trim()).length() > 0 &&
                                        (!values.containsKey("artist") ||
                                            !values.getAsString("artist").equals(temp))) {
                                        long artistId = database.getArtistId(temp, 0);
                                        artist = temp;
                                        values.put("artist_id", artistId);
                                        extendCode |= 0x20000000L;
                                    } else {
                                        infoValues.remove("artist");
                                    }
                                }
                                // With no usable tag, the artist becomes
                                // MediaStore.UNKNOWN_STRING, registered for its id.
                                if (artist == null) {
                                    values.put("artist", MediaStore.UNKNOWN_STRING);
                                    int artistId = database.getArtistId(MediaStore.UNKNOWN_STRING, 0);
                                    values.put("artist_id", artistId);
                                }
                            }
                            // Title, album and album_artist already in values win over the parsed
                            // ones.
                            if (values.containsKey("title")) {
                                infoValues.remove("title");
                            }
                            if (values.containsKey("album")) {
                                infoValues.remove("album");
                            }
                            if (values.containsKey("album_artist")) {
                                infoValues.remove("album_artist");
                            }
                        }
                        if (values.containsKey(MediaStore.MediaColumns.MIME_TYPE)) {
                            infoValues.remove(MediaStore.MediaColumns.MIME_TYPE);
                        }

                        // Parsed keys go through FilesTable.filterKnownColumns before being merged
                        // over values.
                        FilesTable.filterKnownColumns(infoValues);
                        values.putAll(infoValues);

                        // The missing-duration bit is kept only if the parser supplied a duration;
                        // the stored code always carries the forced-or-audio bit.
                        if (!values.containsKey("duration")) {
                            extendCode &= ~0x80000000000000L;
                        }
                        values.put("extend_code", (extendCode | 0x4000000000000000L));
                    } catch (Exception e) {
                        Log.d(TAG, "completeMediaData() CLMediaInfo.parse failed " + path, e);
                    }
                }
            }
        }

        // The caller's type fills in unless it is -1 or a type is already set.
        if (mediaType != -1 && !values.containsKey("media_type")) {
            values.put("media_type", mediaType);
        }
        // Example: with a last browse time of 1000, a date_added of 1005 sets is_new to 1; an
        // is_new already present is kept.
        if (!values.containsKey("is_new")) {
            if ((values.containsKey("date_added") && MediaUtils.parseLong(values.get("date_added").toString()) >= NewMediaTracker.loadLastBrowseTime(hufHost)) ||
                (values.containsKey("date_modified") && MediaUtils.parseLong(values.get("date_modified").toString()) >= NewMediaTracker.loadLastBrowseTime(hufHost))) {
                Log.d(TAG, "Add new file tag in ExtendMediaManager");
                values.put("is_new", 1);
            }
        }
    }

    /**
     * Asks MediaStore only for the listed columns still missing, for one _id, and copies those
     * present in the first row.
     */
    final void getFileInformation(long id, ContentValues values) {
        if (values == null) {
            Log.d(TAG, "getFileInformation() Null argument!!, id " + id);
            return;
        }

        Set requiredColumns = new LinkedHashSet();
        if (!values.containsKey("media_type")) {
            requiredColumns.add("media_type");
        }
        if (!values.containsKey("parent")) {
            requiredColumns.add("parent");
        }
        if (!values.containsKey("storage_id")) {
            requiredColumns.add("storage_id");
        }
        if (!values.containsKey("bucket_id")) {
            requiredColumns.add("bucket_id");
        }
        if (!values.containsKey("bucket_display_name")) {
            requiredColumns.add("bucket_display_name");
        }
        if (requiredColumns.size() < 0) {
            return;
        }

        String[] columnArray = (String[]) requiredColumns.toArray(new String[requiredColumns.size()]);
        StringBuilder where = new StringBuilder();
        where.append("_id=").append(id);

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ContentProviderAccessor.filesUri, columnArray,
                where.toString(), null, null
            );
            if (cursor == null) {
                Log.d(TAG, "getFileInformation() skip!! due to null cursor, id " + id);
                return;
            }
            if (cursor.getCount() == 0) {
                Log.d(TAG, "getFileInformation() skip!! due to no data, id " + id);
                return;
            }
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex("media_type");
            if (columnIndex >= 0) {
                values.put("media_type", cursor.getInt(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("parent");
            if (columnIndex >= 0) {
                values.put("parent", cursor.getLong(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("storage_id");
            if (columnIndex >= 0) {
                values.put("storage_id", cursor.getLong(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("bucket_id");
            if (columnIndex >= 0) {
                values.put("bucket_id", cursor.getLong(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("bucket_display_name");
            if (columnIndex >= 0) {
                values.put("bucket_display_name", cursor.getString(columnIndex));
            }
        } catch (android.database.sqlite.SQLiteException ex) {
            Log.e(TAG, "getFileInformation() query failed!!, id " + id, ex);
        } catch (SecurityException ex) {
            Log.d(TAG, "getFileInformation() query failed!!, id " + id);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        Log.d(TAG, "getFileInformation() id " + id);
    }

    public final boolean hasPendingScan() {
        boolean result = false;

        for (long temp : maxScanIds) {
            if (temp == -1) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Loads slots 1 to 6 from scan_info and raises maxScanId to the highest saved id.
     */
    private void initScanInfo2() {
        //read data from database.
        for (int type = 1; type < scanProgress.length; type++) {
            scanProgress[type] = database.getScanTime(type);
            if (scanProgress[type] > maxScanId) {
                maxScanId = scanProgress[type];
            }
            Log.i(TAG, "initScanInfo() mScanProgress[" + type + "] = " +
                scanProgress[type]
            );
        }
    }

    /**
     * One MediaStore maximum is used for slots 1, 2, 3, 5 and 6; slot 4 is never set here, so it
     * stays at its startup value.
     */
    private void initMaxScanId2() {
        maxScanIds[1] =
            maxScanIds[2] =
                maxScanIds[3] =
                    maxScanIds[5] =
                        maxScanIds[6] =
                            MediaStoreUtils.getMaxId3(contentResolver);
        for (int type = 1; type < maxScanIds.length; type++) {
            Log.i(TAG, "initMaxScanId() mMaxScanId[" + type + "] = " +
                maxScanIds[type]
            );
        }
    }

    /**
     * Writes only when the slot changes: updates memory and maxScanId, then updates row _id 1 of
     * scan_info, inserting that row when no row was updated; returns false only if both fail.
     */
    private boolean updateScanProgress2(ContentValues values, ScanProgressType scanProgressType, long scanId) {
        boolean rtn = true;

        if (values == null) {
            values = new ContentValues();
        }
        if (scanProgress[scanProgressType.typeId] != scanId) {
            if (scanId > maxScanId) {
                maxScanId = scanId;
            }
            scanProgress[scanProgressType.typeId] = scanId;
            values.put(scanProgressType.progressKey, scanId);
            if (values != null) {
                long rows = database.updateRow("scan_info", values, "_id = ?", new String[]{"1"});
                if (rows <= 0) {
                    values.put("_id", "1");
                    rows = database.insertRow("scan_info", values);
                    if (rows <= 0) {
                        Log.w(MediaDatabase.TAG, "updateScanProgress() failed!!");
                    } else {
                        Log.i(MediaDatabase.TAG, "updateScanProgress() insert new row");
                    }
                }
                if (rows <= 0) {
                    rtn = false;
                }
            }
        }

        return rtn;
    }

    /**
     * Types 2 and 3 return their default patterns, plus "%." joined to each comma-separated extra
     * extension when the preferences allow extra formats; e.g. "a,b" adds "%.a" and "%.b", and the
     * LinkedHashSet drops duplicates.
     */
    private static String[] getExtraFormats(int mediaType) {
        String[] extPatterns = null;

        switch (mediaType) {
            case 2:
                extPatterns = MediaStoreMusicHandler.secondaryFilePatterns;
                break;
            case 3:
                extPatterns = VideoBrowser.videoPatterns;
                break;
            default:
                return null;
        }

        ApplicationPreferences prefs = ApplicationPreferences.getInstance(App.getAppContext());
        if (prefs == null || !prefs.getIsSupportExtraFormat()) {
            return extPatterns;
        }

        String extraExts = null;
        switch (mediaType) {
            case 2:
                extraExts = prefs.getMusicExtraFormat();
                break;
            case 3:
                extraExts = prefs.getVideoExtraFormat();
                break;
            default:
                break;
        }

        if (extraExts == null || extraExts.length() <= 0) {
            return extPatterns;
        }

        Set<String> exts = new LinkedHashSet<String>(Arrays.asList(extPatterns));
        String str = "%.";
        String[] tmp = extraExts.split(",");
        for (String type : tmp) {
            exts.add(str + type);
        }
        return exts.toArray(new String[exts.size()]);
    }

    /**
     * Adds one "_data like ?" per pattern, joined by "or" inside parentheses and preceded by " and
     * " when sb already has text; null or empty patterns leave sb unchanged, so the placeholders
     * always match the arguments.
     */
    private static boolean appendDataLikeClause(StringBuilder sb, String[] argPatterns) {
        if (argPatterns == null) {
            return true;
        }

        int length = argPatterns.length;
        if (length <= 0) {
            return true;
        }

        if (sb.length() > 0) {
            sb.append(" and ");
        }
        sb.append("(");
        for (int i = 0; i < length - 1; ++i) {
            sb.append("_data").append(" like ? or ");
        }
        sb.append("_data").append(" like ? ");
        sb.append(")");

        return true;
    }

    /**
     * Prefixing "distinct " to the first projection column makes the provider select distinct
     * pairs; a later pair with the same key overwrites an earlier one, and a failed query leaves
     * the map as far as it was filled.
     */
    private static Map getDistinctKeyMap2(Map map, Uri uri, String key, String value, ContentResolver contentResolver) {
        if (map == null || uri == null || contentResolver == null) {
            Log.d(TAG, "getDistinctKeyMap() Null argument!" + key);
            return map;
        }

        Cursor cursor = null;
        long startTime = System.nanoTime();
        try {
            cursor = contentResolver.query(uri, new String[]{"distinct " + key, value}, null, null, null);
            if (cursor == null) {
                return map;
            }

            int cursorCount = cursor.getCount();
            if (cursorCount != 0) {
                int keyIndex = cursor.getColumnIndex(key);
                int valueIndex = cursor.getColumnIndex(value);
                if (keyIndex < 0 || valueIndex < 0) {
                    return map;
                }

                for (int i = 0; i < cursorCount; i++) {
                    cursor.moveToPosition(i);
                    int id = cursor.getInt(keyIndex);
                    String name = cursor.getString(valueIndex);
                    map.put(id, name);
                }
            }
        } catch (android.database.sqlite.SQLiteException ex) {
            Log.e(TAG, "getDistinctKeyMap() query failed!!", ex);
        } catch (SecurityException ex) {
            Log.d(TAG, "getDistinctKeyMap() query failed!!");
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        long cost = System.nanoTime() - startTime;
        Log.i(TAG, "getDistinctKeyMap() [perf] " + key + ", total: " + (cost / 1e9f));

        return map;
    }

    /**
     * Example: ids [2, 3] with selection "x=1" give "storage_id not in(2,3)and (x=1)"; an empty
     * list returns the selection unchanged.
     */
    private static String appendRestrictStorage2(List storageIdList, String selection) {
        if (storageIdList.size() == 0) {
            return selection;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("storage_id").append(" not in(");
        boolean first = true;
        for (Object item : storageIdList) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            String storageId = item.toString();
            sb.append(storageId);
        }
        sb.append(")");
        if (selection != null && selection.length() > 0) {
            sb.append("and (").append(selection).append(")");
        }
        Log.i(TAG, "appendRestrictStorage() " + sb.toString());

        return sb.toString();
    }
}
