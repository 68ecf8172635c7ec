/*
 * Tracks which media files the media database flags as new (is_new = 1) and answers whether a
 * file, bucket, album, artist, date group or playlist holds such media. Audio, video and image
 * change callbacks start a repeating timer; ObserverTask hands browseTask to a single-thread
 * executor once the tracker is idle, and browseTask asks ContentProviderAccessor for media changed
 * since the last browse time. The completion callback, browseListener, stores that time, starts a
 * follow-up browse if another change arrived meanwhile, and otherwise drops the per-type path
 * caches. hasNewContent either matches a path prefix against those caches or decodes a preset id
 * and queries new ids, keeping the result in currentIds for later lookups.
 */
package com.torletro.wonton;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.torletro.huf4android.HufHost;
import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.mediadb.MediaDatabase;
import com.torletro.playlist.PlaylistDatabase;
import com.torletro.spark.bucket.ContentChangeListener;
import com.torletro.spark.bucket.MediaChangeObserver;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.MediaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
    The NewMediaTracker provides the following functions:
        1. catch content changes and build the new media flag in the database in background
        2. check if a new media flag should be displayed when querying a file or a bucket
 */
public class NewMediaTracker {
    static final String TAG = NewMediaTracker.class.getSimpleName();

    /**
     * Separator tokens that hasNewContentFor splits preset ids on; the order of its checks decides
     * which token wins when an id holds several.
     */
    private final String dateToken = "_date_";
    private final String searchToken = "_search_";
    private final String playlistToken = "_playlist_";

    /**
     * Id prefixes that tell hasNewContentFor the media kind and the grouping (bucket, date, album,
     * artist, playlist or all music) an id belongs to.
     */
    private final String imageLocalMediaPrefix = "id_medialibrary_image_localmedia_";
    private final String imagePlaylistPrefix = "id_medialibrary_image_playlist_";
    private final String videoLocalMediaPrefix = "id_medialibrary_video_localmedia_";
    private final String videoPlaylistPrefix = "id_medialibrary_video_playlist_";
    private final String musicArtistPrefix = "id_medialibrary_music_localmedia_artist_";
    private final String musicAlbumPrefix = "id_medialibrary_music_localmedia_album_";
    private final String musicPlaylistPrefix = "id_medialibrary_music_playlist_";
    private final String musicAllPrefix = "id_medialibrary_music_localmedia_all_";

    /**
     * 86400, the divisor that turns local-time epoch seconds into a per-day value in the
     * date-grouped queries.
     */
    private final long secondsPerDay = 24 * 60 * 60;
    private static NewMediaTracker instance = null;

    HufHost host = null;
    // new file id -> file path, one map per media type
    HashMap videoPaths = null;
    /**
     * Each path cache stays null until containsPathPrefix first needs it, is filled from
     * queryNewFilePaths, and is cleared again when a browse ends with nothing pending; every read
     * and write goes through lock.
     */
    HashMap musicPaths = null;
    HashMap imagePaths = null;
    /**
     * Static and shared by all callers; 0 means not yet loaded, which loadLastBrowseTime uses as
     * its cue to read the stored value.
     */
    static Long lastBrowseTime = 0l;
    /**
     * Captured in seconds when a browse starts and copied into lastBrowseTime only when that
     * browse completes.
     */
    static Long currentBrowseTime = 0l;
    /**
     * A single worker thread, so browses started through the executor run one at a time in
     * submission order.
     */
    private ExecutorService executor = null;
    /**
     * Set by change callbacks and requestBrowse while a browse is busy, cleared when browseTask
     * starts; checked on completion to decide whether to browse again.
     */
    boolean browsePending = false;


    // Browse state: Mode.ONE while idle, Mode.TWO while a browse is running.
    // A change reported while busy sets browsePending so that another browse follows the current one.
    int state = Mode.ONE;
    /**
     * Completion handler for a browse, invoked from the callback that browseTask passes to
     * queryMediaSince.
     */
    Startable browseListener = new Startable() {
        @Override
        public void start() {
            Log.d(TAG, "BrowseNewTask Done :" + String.valueOf(currentBrowseTime));
            // The start time of the finished browse, not the finish time, becomes the lower bound
            // for the next one, and it is also persisted so it survives a restart.
            lastBrowseTime = currentBrowseTime;
            ApplicationPreferences.getInstance(host).setLastBrowseTime(currentBrowseTime);
            state = Mode.ONE;
            // A change arrived during the browse, so another one runs at once on the calling
            // thread instead of going through the executor.
            if (browsePending) {
                browseTask.run();
            } else {
                // No further browse is due, so the path caches are released; the next
                // containsPathPrefix call reloads them from the database with the latest is_new
                // flags.
                synchronized (lock) {
                    if (videoPaths != null) {
                        videoPaths.clear();
                        videoPaths = null;
                    }
                    if (musicPaths != null) {
                        musicPaths.clear();
                        musicPaths = null;
                    }
                    if (imagePaths != null) {
                        imagePaths.clear();
                        imagePaths = null;
                    }
                }
            }
        }
    };

    // This prevents a flood of changes from generating an outrageous number of database queries.
    int rescanDelayMs = 3000;
    /**
     * Non-null only while a debounce timer is waiting for the tracker to become idle; ObserverTask
     * resets it to null when it hands off a browse.
     */
    Timer rescanTimer = null;
    ObserverTask rescanTask = new ObserverTask();

    // Lock to prevent multiple threads from reading/writing paths
    Object lock = new Object();

    /**
     * Private so getInstance controls creation; the host passed first is kept for preferences, the
     * playlist database and content resolver lookups.
     */
    private NewMediaTracker(HufHost host) {
        this.host = host;
        // Loaded before any observer is registered, so the first browse already starts from the
        // persisted time.
        lastBrowseTime = loadLastBrowseTime(this.host);
        executor = Executors.newSingleThreadExecutor();
        MediaChangeObserver.init(this.host.getApplicationContext());
        MediaChangeObserver mediaObserver = MediaChangeObserver.getInstance();
        mediaObserver.registerAudioObserver(new ContentChangeListener() {
            // This repeats if there is content change, it can ignore changes that reported too often
            @Override
            public final void onChanged() {
                Log.d(TAG, "ContentObserver change audio");
                // First change with no timer: create one and run ObserverTask now and then every
                // 3000 ms until it can start a browse; further changes while the timer exists only
                // set browsePending, so a burst of ten callbacks yields one timer and at most one
                // follow-up browse.
                if (rescanTimer == null) {
                    rescanTimer = new Timer();
                    rescanTask = new ObserverTask();
                    browsePending = true;
                    rescanTimer.schedule(rescanTask, 0, rescanDelayMs);
                } else {
                    browsePending = true;
                }
            }
        });
        mediaObserver.registerVideoObserver(new ContentChangeListener() {
            // This repeats if there is content change, it can ignore changes that reported too often
            @Override
            public final void onChanged() {
                Log.d(TAG, "ContentObserver change video");
                if (rescanTimer == null) {
                    rescanTimer = new Timer();
                    rescanTask = new ObserverTask();
                    browsePending = true;
                    rescanTimer.schedule(rescanTask, 0, rescanDelayMs);
                } else {
                    browsePending = true;
                }
            }
        });
        mediaObserver.registerImageObserver(new ContentChangeListener() {
            // This repeats if there is content change, it can ignore changes that reported too often
            @Override
            public final void onChanged() {
                Log.d(TAG, "ContentObserver change image");
                if (rescanTimer == null) {
                    rescanTimer = new Timer();
                    rescanTask = new ObserverTask();
                    browsePending = true;
                    rescanTimer.schedule(rescanTask, 0, rescanDelayMs);
                } else {
                    browsePending = true;
                }
            }
        });
    }

    /**
     * Synchronized so concurrent first calls build one tracker; the host argument is used only on
     * the call that creates it.
     */
    public synchronized static NewMediaTracker getInstance(HufHost host) {
        if (instance == null) {
            instance = new NewMediaTracker(host);
        }
        return instance;
    }

    /**
     * Starts a browse at once when idle; while one is running it only marks a follow-up, which
     * browseListener runs when the current browse completes.
     */
    public final void requestBrowse() {
        if (state != Mode.ONE)
            browsePending = true;
        else
            executor.execute(browseTask);
    }

    // Queries the media changed since the last browse time, then notifies browseListener.
    Runnable browseTask = new Runnable() {
        @Override
        public final void run() {
            // The busy state and a cleared pending flag are set before the query, so any change
            // reported during the query sets browsePending again and is not lost.
            state = Mode.TWO;
            browsePending = false;
            // Milliseconds divided by 1000 gives epoch seconds, the unit stored in lastBrowseTime
            // and in preferences.
            currentBrowseTime = Calendar.getInstance().getTimeInMillis() / 1000;
            // The callback handed over here is what triggers browseListener, which returns the
            // state to idle and advances lastBrowseTime.
            ContentProviderAccessor.getInstance().queryMediaSince(lastBrowseTime
                    , new Runnable() {
                        @Override
                        public void run() {
                            if (browseListener != null)
                                browseListener.start();
                        }
                    });
        }
    };

    // Gets new file paths and it's id
    private static HashMap queryNewFilePaths(int mediaType) {
        // For media type 1 this reads " is_new = 1 and media_type = 1"; the type is an int, so no
        // selection arguments are needed.
        String querySelection = " is_new = 1 and media_type = " + mediaType;
        Cursor c = null;
        HashMap newFileHash = new HashMap();
        Log.d(TAG, "getNewFilePath start");
        try {
            MediaDatabase mediaDb = ContentProviderAccessor.getMediaDatabase();
            // Without a database the empty map is returned, which containsPathPrefix then caches
            // as having no new files.
            if (mediaDb == null)
                return newFileHash;
            final SQLiteDatabase db = mediaDb.getReadableDatabase();
            c = db.query("files",
                            new String[] {"_id"
                                    , "_data"
                            }, querySelection
                            , null, null, null, null);

            if(c != null) {
                if (c.getCount() > 0) {
                    int idColumn = c.getColumnIndex("_id");
                    int pathColumn = c.getColumnIndex("_data");
                    // Both columns must exist, otherwise the map stays empty.
                    if (idColumn >= 0 && pathColumn >= 0) {
                        while (c.moveToNext()) {
                            // The id is read as a string first and rows whose id is not a
                            // non-negative long are skipped, so every key in the map is a Long of
                            // at least 0.
                            if (MediaUtils.toLongOrDefault(c.getString(idColumn), -1) >= 0)
                                newFileHash.put(c.getLong(idColumn), c.getString(pathColumn));
                        }
                    }
                }
            }
        } catch (SQLiteException e) {
            // Query failures are only logged; the map collected so far is returned, possibly
            // empty.
            Log.e(TAG, "getNewFileIds() query failed!! ", e);
        } catch (SecurityException e) {
            String detail = e.getMessage();
            Log.e(TAG, "getNewFileIds() query content failed!! "
                            + ((detail != null) ? ", " + detail : ""));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.d(TAG, "getNewFilePath end num:" + newFileHash.size());
        return newFileHash;
    }

    // Gets new file ids. The id could be additionally filtered by bucket id, artist id, or album id.
    private static ArrayList queryNewFileIds(String[] idQueryProjection
                        , String idQueryColumn
                        , String idQuerySelection
                        , int mediaType) {
        // Convenience form for selections that bind no arguments.
        return queryNewFileIds(idQueryProjection, idQueryColumn, idQuerySelection, null, mediaType);
    }

    private static ArrayList queryNewFileIds(String[] idQueryProjection
                        , String idQueryColumn
                        , String idQuerySelection
                        , String[] idQuerySelectionArgs
                        , int mediaType) {
        Cursor c = null;
        ArrayList newFileIds = new ArrayList();
        Log.d(TAG, "getNewFileIds start");

        try {
            // The caller's filter is joined with the new-media filter, e.g. "bucket_id = ?" and
            // type 3 become "bucket_id = ? and  is_new = 1 and media_type = 3"; a null or blank
            // filter leaves only the new-media clause.
            String realSelection = (idQuerySelection==null)?"":idQuerySelection;
            if (!realSelection.trim().equals(""))
                realSelection += " and ";
            realSelection += " is_new = 1 and media_type = " + mediaType;
            MediaDatabase mediaDb = ContentProviderAccessor.getMediaDatabase();
            if (mediaDb == null)
                return newFileIds;
            final SQLiteDatabase db = mediaDb.getReadableDatabase();
            c = db.query("files", idQueryProjection
                            , realSelection, idQuerySelectionArgs, null, null, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    // idQueryColumn must name a column of the projection (an alias such as date_id
                    // counts), or the list stays empty.
                    int idColumn = c.getColumnIndex(idQueryColumn);
                    if (idColumn >= 0) {
                        while (c.moveToNext()) {
                            // Values are kept as strings, so callers test membership with the
                            // string form of an id, e.g. "7", not a number.
                            newFileIds.add(c.getString(idColumn));
                        }
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "getNewFileIds() query failed!! ", e);
        } catch (SecurityException e) {
            String detail = e.getMessage();
            Log.e(TAG, "getNewFileIds() query content failed!! "
                            + ((detail != null) ? ", " + detail : ""));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.d(TAG, "getNewFileIds end num:" + newFileIds.size());
        return newFileIds;
    }

    /**
     * Returns the media_playlists_map row _id values, not the media ids, for playlist entries
     * whose item is new media of the given type; a null or empty playlist id gives an empty list.
     */
    private ArrayList getNewFilesInPlaylist(String playlistID, int mediaType)
    {
        Cursor c = null;
        Log.d(TAG, "getNewFileInPlayList start");

        ArrayList newFileIds = new ArrayList();
        ArrayList playlistFileIdsIds = new ArrayList();

        if (playlistID == null || playlistID.equals(""))
            return playlistFileIdsIds;

        // All new ids of this type are fetched once and each playlist row is then tested against
        // that list in memory.
        newFileIds = queryNewFileIds(new String[] {"distinct _id"}
                , "_id"
                , ""
                , mediaType
                );

        try {
            String selection = "playlist_id = ?";
            PlaylistDatabase playlistDB = new PlaylistDatabase(host);
            final SQLiteDatabase db = playlistDB.getReadableDatabase();
            c = db.query("media_playlists_map"
                            , new String[] {"item_id"
                                            , "_id"}
                            , selection
                            , new String[] {playlistID}, null, null, null);

            // An unknown or empty playlist returns the empty list before any row is scanned.
            if (c == null || c.getCount() <= 0)
                return playlistFileIdsIds;

            int idColumn = c.getColumnIndex("item_id");
            int mapIdColumn = c.getColumnIndex("_id");
            if (idColumn >= 0 && mapIdColumn >= 0) {
                while (c.moveToNext()) {
                    // item_id is compared with new _id values as strings, and the map row's _id is
                    // what is collected.
                    if (newFileIds.contains(c.getString(idColumn)))
                        playlistFileIdsIds.add(c.getString(mapIdColumn));
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "getNewFileInPlayList() query failed!! ", e);
        } catch (SecurityException e) {
            String detail = e.getMessage();
            Log.e(TAG, "getNewFileInPlayList() query content failed!! "
                            + ((detail != null) ? ", " + detail : ""));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.d(TAG, "getNewFileInPlayList end num:" + playlistFileIdsIds.size());
        return playlistFileIdsIds;
    }

    /**
     * True when at least one item of the playlist is new media of the given type; a null id or an
     * empty playlist gives false without querying the media database.
     */
    private boolean hasNewContentInPlaylist(String playlistID, int mediaType)
    {
        Cursor c = null;
        Log.d(TAG, "hasNewContentInPlayList start");

        ArrayList newFileIds = new ArrayList();
        ArrayList playlistFileIds = new ArrayList();

        try {
            if (playlistID == null)
                return false;
            String selection = "playlist_id = ?";
            PlaylistDatabase playlistDB = new PlaylistDatabase(host);
            final SQLiteDatabase db = playlistDB.getReadableDatabase();
            c = db.query("media_playlists_map"
                            , new String[] {"item_id"}
                            , selection
                            , new String[] {playlistID}, null, null, null);

            // Returning inside try still runs the finally block, so the cursor is closed on this
            // path too.
            if (c == null || c.getCount() <= 0)
                return false;

            int idColumn = c.getColumnIndex("item_id");
            if (idColumn >= 0) {
                while (c.moveToNext()) {
                    playlistFileIds.add(c.getString(idColumn));
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "hasNewContentInPlayList() query failed!! ", e);
        } catch (SecurityException e) {
            String detail = e.getMessage();
            Log.e(TAG, "hasNewContentInPlayList() query content failed!! "
                            + ((detail != null) ? ", " + detail : ""));
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Runs even if the playlist query failed; with an empty playlistFileIds the intersection
        // below is empty and the result is false.
        newFileIds = queryNewFileIds(new String[] {"distinct _id"}
                , "_id"
                , ""
                , mediaType
                );

        // Keeps only new ids that also appear in the playlist, e.g. new ["3","8"] and playlist
        // ["8","9"] leave ["8"], so the answer is true.
        newFileIds.retainAll(playlistFileIds);
        Log.d(TAG, "hasNewContentInPlayList end num:" + newFileIds.size());
        return (newFileIds.size() > 0);
    }

    /**
     * Clears the new flag for one item on a fresh thread, so the caller never waits on the content
     * resolver or the database.
     */
    public final void removeNewTagAsync(final Long mediaId, final String path, final int mediaType) {
        new Thread(new Runnable() {
            public final void run() {
                try {
                    Long itemId = -1l;
                    // A null or negative mediaId means the id must be looked up from the path
                    // through the content resolver.
                    if (mediaId == null || mediaId < 0)
                        itemId = MediaStoreUtils.getMediaId2(host.getContentResolver(), path);
                    else
                        itemId = mediaId.longValue();
                    // Types 1, 3 and 2 select the image, video and music caches, as in
                    // containsPathPrefix; the entry is removed so prefix checks stop counting it
                    // before the next cache reload.
                    switch(mediaType) {
                        case 1:
                            synchronized (lock) {
                                if (imagePaths != null && imagePaths.size() > 0)
                                    imagePaths.remove(itemId);
                            }
                            break;
                        case 3:
                            synchronized (lock) {
                                if (videoPaths != null && videoPaths.size() > 0)
                                    videoPaths.remove(itemId);
                            }
                            break;
                        case 2:
                            synchronized (lock) {
                                if (musicPaths != null && musicPaths.size() > 0)
                                    musicPaths.remove(itemId);
                            }
                            break;
                    }

                    // Setting is_new to 0 in the media database makes later id queries and cache
                    // reloads leave this item out.
                    ContentValues values = new ContentValues();
                    values.put("is_new", 0);
                    MediaDatabase mediaDb = ContentProviderAccessor.getMediaDatabase();
                    if (mediaDb == null) {
                        Log.d(TAG, "removeNewTagAsync fail. Cannot access database.");
                        return;
                    }

                    // The boolean result is only logged; a failed update leaves the flag set in
                    // the database even though the cache entry is already gone.
                    boolean result = mediaDb.updateMediaById(itemId, values);
                    Log.d(TAG, "removeNewTagAsync result:" + result);
                } catch (SQLiteException e) {
                    Log.e(TAG, "removeNewTagAsync() query failed!! ", e);
                } catch (SecurityException e) {
                    String detail = e.getMessage();
                    Log.e(TAG, "removeNewTagAsync() query content failed!! "
                                    + ((detail != null) ? ", " + detail : ""));
                }
            }
        }).start();
    }

    /**
     * Answers whether any cached new file of the type lies under pathPrefix; a null or empty
     * prefix, or a type other than 1, 2 or 3, gives false.
     */
    private boolean containsPathPrefix(String pathPrefix, int mediaType) {
        if (pathPrefix == null || pathPrefix.equals(""))
            return false;

        switch(mediaType) {
            case 1:
                synchronized (lock) {
                    // Lazily loads the cache while holding lock, so a concurrent removal or clear
                    // cannot interleave with the load or the scan.
                    if (imagePaths == null)
                        imagePaths = queryNewFilePaths(mediaType);

                    for (Map.Entry<Long, String> entry : ((Map<Long, String>)imagePaths).entrySet()) {
                        // A plain string prefix test: "/sdcard/DCIM" matches a cached
                        // "/sdcard/DCIM/Camera/a.jpg".
                        if (entry.getValue().startsWith(pathPrefix))
                            return true;
                    }
                }
                break;
            case 3:
                synchronized (lock) {
                    if (videoPaths == null)
                        videoPaths = queryNewFilePaths(mediaType);

                    for (Map.Entry<Long, String> entry : ((Map<Long, String>)videoPaths).entrySet()) {
                        if (entry.getValue().startsWith(pathPrefix))
                            return true;
                    }
                }
                break;
            case 2:
                synchronized (lock) {
                    if (musicPaths == null)
                        musicPaths = queryNewFilePaths(mediaType);

                    for (Map.Entry<Long, String> entry : ((Map<Long, String>)musicPaths).entrySet()) {
                        if (entry.getValue().startsWith(pathPrefix))
                            return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Local-media callers are answered by path prefix against the caches; all others by decoding
     * the preset id.
     */
    public final boolean hasNewContent(String preset,  int fileOrBucket,  String path, int mediaType, boolean useLocalMedia) {
        if (useLocalMedia)
            return containsPathPrefix(path, mediaType);
        else
            return hasNewContentFor(preset, fileOrBucket);
    }

    /**
     * Decodes id into queryId and queryColumnId, then (for fileOrBucket 0) queries the matching
     * new ids into currentIds and checks membership; for any other fileOrBucket the list from the
     * most recent mode-0 call is reused, so a group must be queried with 0 before its entries.
     */
    public final boolean hasNewContentFor(String id,  int fileOrBucket)
    {
        String queryColumnId = "";
        String queryId = "";
        int mediaType = -1;
        int queryMode = fileOrBucket;
        boolean newFlag = false;

        if (id == null || id.equals(""))
            return newFlag;

        // Date-grouped local media: "id_medialibrary_video_localmedia_42_date_19000" splits on the
        // date token into bucket part and "19000", giving queryId "19000" and an empty
        // queryColumnId; with "_19000_7" the column becomes "7".
        if (id.contains(dateToken) && (id.contains(imageLocalMediaPrefix) || id.contains(videoLocalMediaPrefix))) {
            String[] dateIDs = id.split(dateToken);
            String[] splitedID = dateIDs;
            if (dateIDs.length > 1)
                splitedID = dateIDs[1].split("_");

            queryColumnId = (splitedID.length > 1)?splitedID[1]:"";
            queryId = (splitedID.length > 0)?splitedID[0]:"";
        } else if (id.contains(searchToken)) {
            // Search ids carry only an item after the token, e.g. "x_search_12" gives
            // queryColumnId "12" and an empty queryId.
            String[] searchIDs = id.split(searchToken);
            queryId = "";
            queryColumnId = (searchIDs.length > 1)?searchIDs[1]:"";
        } else if (id.contains(videoLocalMediaPrefix)) {
            // "id_medialibrary_video_localmedia_42_7" splits into "" and "42_7", then into
            // ["42","7"]: queryId "42" is the bucket and queryColumnId "7" is the item; "..._42"
            // alone leaves the column empty.
            String[] splitedID = id.split(videoLocalMediaPrefix);
            if (splitedID.length > 1)
                splitedID = splitedID[1].split("_");
            queryColumnId = (splitedID.length > 1)?splitedID[1]:"";
            queryId = (splitedID.length > 0)?splitedID[0]:"";
        } else if (id.contains(imageLocalMediaPrefix)) {
            String[] splitedID = id.split(imageLocalMediaPrefix);
            if (splitedID.length > 1)
                splitedID = splitedID[1].split("_");
            queryColumnId = (splitedID.length > 1)?splitedID[1]:"";
            queryId = (splitedID.length > 0)?splitedID[0]:"";
        } else if (id.contains(musicAlbumPrefix)) {
            String[] splitedID = id.split(musicAlbumPrefix);
            if (splitedID.length > 1)
                splitedID = splitedID[1].split("_");
            queryColumnId = (splitedID.length > 1)?splitedID[1]:"";
            queryId = (splitedID.length > 0)?splitedID[0]:"";
        } else if (id.contains(musicArtistPrefix)) {
            String[] splitedID = id.split(musicArtistPrefix);
            if (splitedID.length > 1)
                splitedID = splitedID[1].split("_");
            queryColumnId = (splitedID.length > 1)?splitedID[1]:"";
            queryId = (splitedID.length > 0)?splitedID[0]:"";
        } else if (id.contains(musicAllPrefix)) {
            // Everything after the prefix is the item id, e.g.
            // "id_medialibrary_music_localmedia_all_15" gives "15".
            queryColumnId = id.replace(musicAllPrefix, "");
        } else if (id.contains(playlistToken)) {
            // "..._playlist_5" gives queryId "5" and an empty column; "..._playlist_5_9" gives
            // queryId "5" and queryColumnId "9".
            String[] splitedID = id.split(playlistToken);
            if (splitedID.length > 1)
                splitedID = splitedID[1].split("_");
            queryColumnId = (splitedID.length > 1)?splitedID[1]:"";
            queryId = (splitedID.length > 0)?splitedID[0]:"";
            // A whole playlist, with no item part, is answered directly by intersecting its items
            // with new ids; the type comes from which playlist prefix the id holds.
            if (queryColumnId.equals("") && id.contains(imagePlaylistPrefix))
                return hasNewContentInPlaylist(queryId, 1);
            if (queryColumnId.equals("") && id.contains(videoPlaylistPrefix))
                return hasNewContentInPlaylist(queryId, 3);
            if (queryColumnId.equals("") && id.contains(musicPlaylistPrefix))
                return hasNewContentInPlaylist(queryId, 2);
        } else
            return newFlag;

        // Only mode 0 queries the database; other modes fall through to the membership checks
        // against the saved currentIds.
        if (queryMode == 0) {
            ArrayList newFileIds = null;
            String[] idQueryProjection = {};
            String idQueryColumn = "";
            String idQuerySelection = "";
            String[] idQuerySelectionArgs = null;

            // Nothing to look up, so the saved list is reset to empty and later non-zero modes
            // also report false.
            if (queryId.equals("")
                    && (queryColumnId.equals(""))) {
                currentIds = new ArrayList();
                return false;
            }

            if (id.contains(dateToken) && id.contains(videoLocalMediaPrefix)) { // groupby preset for video
                // For a whole date group each new video yields a day value: the local-time epoch
                // seconds of date_modified divided by secondsPerDay, or -1 when the date is
                // missing or negative; for a single item plain _id values are read instead.
                idQueryProjection = queryColumnId.equals("")
                        ? new String[] {"distinct CASE WHEN date_modified IS NOT NULL AND date_modified >= 0"
                                        + " THEN (strftime('%s', date_modified, 'unixepoch', 'localtime') / "
                                        + secondsPerDay + ")"
                                        + "ELSE -1 END AS `date_id`"
                                }
                        : new String[] {"distinct _id"};
                idQueryColumn = queryColumnId.equals("")
                        ? "date_id"
                        : "_id";

                String bucketID = "";
                // The text before the date token minus the prefix is the bucket, e.g. "42"; an
                // empty bucket drops the bucket filter and searches every bucket.
                if (id.split(dateToken).length > 0)
                    bucketID = id.split(dateToken)[0].replace(videoLocalMediaPrefix, "");

                idQuerySelection = (bucketID.equals(""))
                        ? ""
                        : "bucket_id = ?";
                idQuerySelectionArgs = (bucketID.equals(""))
                        ? null
                        : new String[] {bucketID};
                mediaType = 3;
            } else if (id.contains(dateToken) && id.contains(imageLocalMediaPrefix)) { // groupby preset for image
                // Same day bucketing for images, but datetaken is first divided by 1000, turning
                // milliseconds into the seconds strftime expects with 'unixepoch'.
                idQueryProjection = queryColumnId.equals("")
                        ? new String[] {"distinct CASE WHEN datetaken IS NOT NULL AND datetaken >= 0"
                                        + " THEN (strftime('%s', datetaken / 1000 , 'unixepoch', 'localtime') / "
                                        + secondsPerDay + ")"
                                        + "ELSE -1 END AS `date_taken`"
                                }
                        : new String[] {"distinct _id"};
                idQueryColumn = queryColumnId.equals("")
                        ? "date_taken"
                        : "_id";

                String bucketID = "";
                if (id.split(dateToken).length > 0)
                    bucketID = id.split(dateToken)[0].replace(imageLocalMediaPrefix, "");

                idQuerySelection = (bucketID.equals(""))
                        ? ""
                        : "bucket_id = ?";
                idQuerySelectionArgs = (bucketID.equals(""))
                        ? null
                        : new String[] {bucketID};
                mediaType = 1;
            } else if (id.contains(imageLocalMediaPrefix)) { // groupby preset for image bucket
                // With no item part the distinct bucket ids holding new images are listed; with
                // one the item ids in bucket queryId are listed.
                idQueryProjection = queryColumnId.equals("")
                        ? new String[] {"distinct bucket_id"}
                        : new String[] {"distinct _id"};
                idQueryColumn = queryColumnId.equals("")
                        ? "bucket_id"
                        : "_id";
                // The bucket filter is used only when both the bucket and the item are known,
                // otherwise every new image of the type is considered.
                idQuerySelection = (queryColumnId.equals("") || queryId.equals(""))
                        ? ""
                        : "bucket_id = ?";
                idQuerySelectionArgs = (queryColumnId.equals("") || queryId.equals(""))
                        ? null
                        : new String[] {queryId};
                mediaType = 1;
            } else if (id.contains(videoLocalMediaPrefix)) { // groupby preset for video bucket
                idQueryProjection = queryColumnId.equals("")
                        ? new String[] {"distinct bucket_id"}
                        : new String[] {"distinct _id"};
                idQueryColumn = queryColumnId.equals("")
                        ? "bucket_id"
                        : "_id";
                idQuerySelection = (queryColumnId.equals("") || queryId.equals(""))
                        ? ""
                        : "bucket_id = ?";
                idQuerySelectionArgs = (queryColumnId.equals("") || queryId.equals(""))
                        ? null
                        : new String[] {queryId};
                mediaType = 3;
            } else if (id.contains(musicAlbumPrefix)) { // groupby preset for music album
                // Album grouping mirrors the bucket case with album_id: distinct albums holding
                // new music, or new track ids within album queryId.
                idQueryProjection = queryColumnId.equals("")
                        ? new String[] {"distinct album_id"}
                        : new String[] {"distinct _id"};
                idQueryColumn = queryColumnId.equals("")
                        ? "album_id"
                        : "_id";
                idQuerySelection = (queryColumnId.equals("") || queryId.equals(""))
                        ? ""
                        : "album_id = ?";
                idQuerySelectionArgs = (queryColumnId.equals("") || queryId.equals(""))
                        ? null
                        : new String[] {queryId};
                mediaType = 2;
            } else if (id.contains(musicArtistPrefix)) { // groupby preset for music artist
                // Artist grouping works the same way with artist_id.
                idQueryProjection = queryColumnId.equals("")
                        ? new String[] {"distinct artist_id"}
                        : new String[] {"distinct _id"};
                idQueryColumn = queryColumnId.equals("")
                        ? "artist_id"
                        : "_id";
                idQuerySelection = (queryColumnId.equals("") || queryId.equals(""))
                        ? ""
                        : "artist_id = ?";
                idQuerySelectionArgs = (queryColumnId.equals("") || queryId.equals(""))
                        ? null
                        : new String[] {queryId};
                mediaType = 2;
            } else if (id.contains(imagePlaylistPrefix)) {
                // Playlist items resolve to map row ids, so queryColumnId is matched against
                // media_playlists_map _id values.
                newFileIds = getNewFilesInPlaylist(queryId, 1);
            } else if (id.contains(videoPlaylistPrefix)) {
                newFileIds = getNewFilesInPlaylist(queryId, 3);
            } else if (id.contains(musicPlaylistPrefix)) {
                newFileIds = getNewFilesInPlaylist(queryId, 2);
            } else if (id.contains(musicAllPrefix)) {
                // All-music ids are matched against every new music item id, with no extra filter.
                idQueryProjection = new String[] {"distinct _id"};
                idQueryColumn = "_id";
                mediaType = 2;
            } else {
                // Fallback for ids that passed the first decoding but match none of the group
                // prefixes, such as a search id; a type of 0 is queried.
                idQueryProjection = new String[] {"distinct "};
                mediaType = 0;
            }

            // playlist ids are already resolved above
            if (newFileIds == null)
                newFileIds = queryNewFileIds(idQueryProjection, idQueryColumn
                                            , idQuerySelection, idQuerySelectionArgs, mediaType);

            // Kept so that later calls with a non-zero fileOrBucket can answer from this list
            // without querying again.
            currentIds = newFileIds;
        }
        // An item match decides the result, e.g. currentIds ["7","9"] and queryColumnId "7" give
        // true.
        newFlag = (currentIds.contains(queryColumnId)) ? true : false;
        // With no item part the group key itself is looked up, e.g. day value "19000", bucket "42"
        // or artist id.
        if (queryColumnId.equals("") && currentIds.contains(queryId))
            newFlag = true;
        return newFlag;
    }

    /**
     * Reads preferences only while the static value is still 0, so the stored time is loaded at
     * most once per process unless a browse stores 0.
     */
    public static Long loadLastBrowseTime(HufHost host) {
        if (lastBrowseTime == 0)
            lastBrowseTime = ApplicationPreferences.getInstance(host).getLastBrowseTime();
        return lastBrowseTime;
    }

    /**
     * Ids from the last mode-0 lookup in hasNewContentFor, shared by all callers of this single
     * instance.
     */
    private ArrayList currentIds = new ArrayList();

    /**
     * Timer task that waits for the tracker to be idle and then hands one browse to the executor.
     */
    private class ObserverTask extends TimerTask {
        public void run() {
            // While a browse is busy the task does nothing and runs again after rescanDelayMs;
            // once idle it cancels itself and clears rescanTimer, so the next change callback
            // creates a new timer.
            if (state == Mode.ONE) {
                this.cancel();
                rescanTimer = null;
                executor.execute(browseTask);
            }
        }
    }
}
