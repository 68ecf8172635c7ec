/*
 * Keeps one shared, reference-counted manager that links a local database of cloud items to a
 * media cloud server. Authorization reads the stored access token, asks the server for the user's
 * heartbeat config, saves the user row and then starts a sync. A sync compares the stored
 * revisions with a heartbeat answer, flushes the local cache when the cloud was reset or purged,
 * fetches the missing change range page by page, applies it and restarts a timer that repeats the
 * sync every heartbeat interval. Most public requests hand their work to the cached thread pool
 * and answer through callbacks or events, dispatched by event class name. Callers acquire the
 * manager before use and release it once per acquire; the last release tears everything down.
 */
package com.torletro.mediacloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.cache.CacheManager;
import com.torletro.callback.CloudFileListener;
import com.torletro.callback.ResultCallback;
import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.HeartbeatConfig;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MobileUploadMetadata;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.model.ResponseModel;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.changes.UserSchema;
import com.torletro.mediacloud.event.CloudEvent;
import com.torletro.mediacloud.event.CloudEventListener;
import com.torletro.mediacloud.event.SignInEvent;
import com.torletro.mediacloud.event.SignOutEvent;
import com.torletro.mediacloud.event.SyncEvent;
import com.torletro.mediacloud.event.SyncUpToDateEvent;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.RequestMethod;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.playlist.PlaylistManager;
import com.torletro.spark.browse2.PriorityThreadFactory;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMediaType;
import com.torletro.spark.upload.UploadManager;
import com.torletro.util.BitmapUtil;
import com.torletro.util.HttpClientFactory;
import com.torletro.wonton.CloudPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Many public methods return at once and finish on a pool thread, so their callbacks and events
 * arrive off the caller's thread. addListener, getUserId, getAccountName and buildThumbnailRequest
 * run directly on the caller's thread.
 */
public class CloudManager {
    public static final String logTag = CloudManager.class.getSimpleName();

    /**
     * Locks the class, so concurrent first calls build only one manager. Every call, including the
     * one that creates the instance, adds one holder, so each acquire needs its own release.
     */
    public static synchronized CloudManager acquire(Context context) {
        if (sInstance == null) {
            sInstance = new CloudManager(context);
        }
        refCount++;
        return sInstance;
    }

    /**
     * Number of acquire calls not yet matched by release; teardown runs when a release brings it
     * down to zero or below.
     */
    private static int refCount = 0;

    /** Same as {@link #acquire(Context)}; the holder releases it with {@link #release()}. */
    public static CloudManager getInstance(Context context) {
        return acquire(context);
    }

    /**
     * Example: after two acquires, the first release leaves the count at 1 and returns; the second
     * brings it to 0 and tears the manager down. After teardown this object's fields are null, so
     * a released manager must not be used again.
     */
    public final synchronized void release() {
        refCount--;
        if (refCount > 0)
            return;
        // More releases than acquires is logged and the count is set back to zero; teardown still
        // runs.
        if (refCount < 0) {
            Log.w(logTag, "Warning, reference count is less than zero.");
            refCount = 0;
        }

        // Clearing the shared reference makes the next acquire build a fresh manager instead of
        // reviving this one.
        sInstance = null;
        Log.v(logTag, "Destroy instance");
        appContext = null;
        if (executor != null) {
            // shutdownNow interrupts running tasks and drops queued ones, so their callbacks and
            // events may never fire.
            executor.shutdownNow();
            executor = null;
        }
        if (cloudStore != null) {
            cloudStore.release();
            cloudStore = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
        // Emptied under the same lock that dispatchEvent holds, so no dispatch runs halfway
        // through the clearing.
        synchronized(listeners) {
            for (String key : listeners.keySet()) {
                HashSet<CloudEventListener> set = listeners.get(key);
                set.clear();
            }
            listeners.clear();
        }
        // Stopping the timer keeps a scheduled task from calling syncChanges after teardown.
        stopAutoSyncTimer();
    }

    /**
     * Only acquire calls this; it sets up every field that the other methods use.
     */
    private CloudManager(Context context) {
        Log.v(logTag, "Construct instance");
        appContext = context.getApplicationContext();
        // A cached pool starts a new thread when none is free, so a pool task that submits more
        // work to the same pool and waits on it, as the sync does with getPartialChanges, still
        // gets a thread to run that work.
        executor = Executors.newCachedThreadPool(new PriorityThreadFactory("CLM-thread-pool"));
        cloudStore = CloudPreferences.getInstance(appContext);
        // Maps an event class's simple name to the listeners registered for it.
        listeners = new HashMap<String, HashSet<CloudEventListener>>();

        // The database is opened on the caller's thread, so methods that use database right
        // after acquire find it ready; the pool task below then finds it already open.
        database = CloudDatabase.getInstance(appContext);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (database == null) {
                    database = CloudDatabase.getInstance(appContext);
                }
            }
        });
    }

    // Member variables.
    private static CloudManager sInstance = null;
    /**
     * Runs all background work; release shuts it down and sets it to null.
     */
    public ExecutorService executor;
    public Context appContext;
    /**
     * Local store of cloud items; its database field is the raw SQLite handle passed to
     * ChangeStore and UserSchema.
     */
    public CloudDatabase database;
    /**
     * Holds the per-user cloud revision and start revision that the sync compares with the
     * heartbeat.
     */
    CloudPreferences cloudStore;
    /**
     * Guarded by synchronizing on the map itself, in addListener, dispatchEvent and release.
     */
    private HashMap<String, HashSet<CloudEventListener>> listeners;

    // User session
    int signedInUserId = -1;

    // Recurring tasks.
    Future syncTask = null;
    /**
     * Runs autoSyncTask; startAutoSync replaces both, and stopAutoSyncTimer ends the timer thread.
     */
    Timer autoSyncTimer;
    TimerTask autoSyncTask;

    /**
     * Future of the last server authorization; with userInfo set it marks the session as
     * authorized.
     */
    Future authTask = null;
    /**
     * The server's answer to authorization, read for userId, email, accessToken and the heartbeat
     * interval; null while not authorized.
     */
    HeartbeatConfig userInfo;

    /**
     * Synchronized on this manager, so concurrent callers wait for a single authorization. It
     * returns at once when the session is already authorized; otherwise it needs a stored token
     * and then blocks on the server through authorize2.
     */
    final synchronized void ensureAuthorized() throws CloudException {
        if (authTask != null && userInfo != null) {
            return ;
        }

        String accessToken = this.database.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            throw new CloudException(CloudError.NOT_AUTHORIZE, "Last signed-in user not found");
        }

        // authorize2 also sets userInfo itself and, on failure, throws before this assignment
        // runs.
        userInfo = authorize2(accessToken);
    }

    /* package */ final synchronized void ensureUserId() throws CloudException {
        // Once a user id is known this returns without contacting the server, even if a heartbeat
        // has since dropped userInfo.
        if (signedInUserId < 0) {
            ensureAuthorized();
        }
    }

    /**
     * Blocks on the server's answer, writes the user row, records signedInUserId and starts a
     * sync. Any failure clears the cached session and is rethrown as a CloudException. Its
     * exception type decides whether the stored sign-in is removed as well.
     */
    final HeartbeatConfig authorize2(String accessToken) throws CloudException {
        Log.v(logTag, "authorize(2)");
        if (TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("authorize without access token");
        }

        try {
            authTask = MediaCloudClient.initialize(appContext).authorize(accessToken);
            // get() blocks the calling thread until the client finishes; ensureAuthorized is
            // reached from pool tasks, not from the caller's thread.
            userInfo = (HeartbeatConfig)authTask.get();

            // Save user_id and access_token.
            Log.v(logTag, "saveUserInfo");
            if (userInfo != null) {
                SQLiteDatabase db = database.database;
                UserSchema.clearSignIn(db);
                ContentValues values = new ContentValues();
                values.put("userId", Integer.valueOf(userInfo.getInt("userId")));
                values.put("displayName", userInfo.getString("email"));
                values.put("isSignIn", Boolean.valueOf(true));
                values.put("accessToken", userInfo.getString("accessToken"));
                try {
                    // insertOrThrow returns -1 on a failed insert that is not a constraint
                    // violation; a duplicate userId throws instead and is handled below.
                    if (db.insertOrThrow("users", null, values) < 0L) {
                        Log.v(UserSchema.TAG, "insert failed");
                    }
                } catch (SQLiteConstraintException constraintError) {
                    // The user already exists, so update the stored row instead.
                    values.remove("userId");
                    if (db.update("users", values, "userId = ?",
                            new String[]{String.valueOf(userInfo.getInt("userId"))}) <= 0) {
                        Log.v(UserSchema.TAG, "No record update");
                    }
                }
                // Only a non-null answer sets the id, so a null answer leaves the previous id in
                // place.
                signedInUserId = userInfo.getInt("userId");
            }

            // Check for revision.
            Log.v(logTag, "syncChanges after authorized");
            // syncChanges only submits a task, so authorization returns without waiting for the
            // sync to finish.
            syncChanges();
            return userInfo;

        } catch (Exception e) {
            Log.e(logTag, "authorize failed: " + e.getMessage());
            // Clearing both makes the next ensureAuthorized try the server again.
            authTask = null;
            userInfo = null;
            CloudException error = CloudException.fromException(e);

            // Clean db if access token has been revoked.
            if (error.errorType == CloudError.INVALID_ACCESS_TOKEN && signedInUserId > 0) {
                UserSchema.clearSignIn(database.database);
                signedInUserId = -1;
            }

            throw error;
        }
    }

    /**
     * Cancels only the scheduled task: a run already in progress completes, and the timer thread
     * keeps running until stopAutoSyncTimer.
     */
    final void cancelAutoSync() {
        if (autoSyncTask != null) {
            autoSyncTask.cancel();
            autoSyncTask = null;
        }
    }

    /**
     * cancel ends the timer thread and purge drops its cancelled tasks, so startAutoSync must
     * build a new Timer afterwards.
     */
    final void stopAutoSyncTimer() {
        cancelAutoSync();
        if (autoSyncTimer != null) {
            autoSyncTimer.cancel();
            autoSyncTimer.purge();
            autoSyncTimer = null;
        }
    }

    /**
     * Needs userInfo to be set; every caller checks it first. Both the first delay and the period
     * are the heartbeat interval, in the milliseconds Timer uses: a value of 60000 runs the first
     * sync 60000 ms after this call and then every 60000 ms.
     */
    private void startAutoSync() {
        stopAutoSyncTimer();
        cancelAutoSync();
        autoSyncTask = new TimerTask() {
            @Override
            public void run() {
                syncChanges();
            }
        };
        autoSyncTimer = new Timer("CloudManager AutoSyncTimer");
        // Each run calls syncChanges, which cancels a sync still running and then calls this
        // method again from its finally block, so the next tick is always a full interval after
        // the latest sync.
        autoSyncTimer.schedule(autoSyncTask, userInfo.getHeartbeatInterval(), userInfo.getHeartbeatInterval());
    }

    /**
     * Authorizes if needed and sends the locally stored revision of the user. The answer's
     * hasChanged, latestRevision, startRevision and purgeTo fields drive checkRevision.
     */
    final ResponseModel tickHeartBeat() throws CloudException {
        Log.v(logTag, "tickHeartBeat");
        try {
            ensureAuthorized();
            int revision = cloudStore.getCloudRevision(userInfo.getInt("userId"));
            ResponseModel response =
                (ResponseModel)MediaCloudClient.initialize(appContext).heartBeat(revision).get();
            if (response.getBoolean("hasChanged")) {
                Log.i(logTag, "Revision from " + revision + " changed to " +
                        response.getInt("latestRevision") + " after heart beat");
            } else {
                Log.i(logTag, "Revision didn't change since " + revision + " after heart beat");
            }
            return response;
        } catch (Exception e) {
            Log.e(logTag, "tickHeartBeat failed: " + e.getMessage());
            CloudException error = CloudException.fromException(e);
            // A revoked session drops the cached authorization, so the next ensureAuthorized asks
            // the server again with the stored token.
            if (error.errorType == CloudError.INVALID_ACCESS_TOKEN) {
                authTask = null;
                userInfo = null;
            }
            throw error;
        }
    }

    /**
     * Compares the local revisions with the cloud and flushes the local database when they
     * no longer match. Returns the heart beat result when the cloud has changes, or null when
     * the local database is up to date.
     */
    private ResponseModel checkRevision() throws CloudException {
        ResponseModel heartBeat;
        // After a flush the heartbeat is asked again, so every comparison below uses fresh
        // numbers. Example: local start 10, cloud start 20, so the cache is flushed, the start is
        // stored as 20, and the loop runs again.
        while (true) {
            heartBeat = tickHeartBeat();
            int cloudRevision = cloudStore.getCloudRevision(userInfo.getInt("userId"));
            int cloudStartRevision = cloudStore.getCloudStartRevision(userInfo.getInt("userId"));
            // A local revision above zero means this user has synced before. A first sync only
            // records the cloud's start revision.
            if (cloudRevision > 0) {
                if (heartBeat.getInt("startRevision") > cloudStartRevision) {
                    Log.i(logTag, "syncChanges restart: local start revision[" + cloudStartRevision
                            + "] vs cloud start revision[" + heartBeat.getInt("startRevision")
                            + "]. local db will be flushed.");
                    flushCloudDatabase(heartBeat.getInt("startRevision"));
                    continue;
                }
                // Example: local revision 30 with purgeTo 40 flushes the cache; local revision 40
                // with purgeTo 40 does not.
                if (heartBeat.getInt("purgeTo") > cloudRevision) {
                    Log.i(logTag, "syncChanges purged: local revision[" + cloudRevision + "] vs cloud purged["
                            + heartBeat.getInt("purgeTo") + "]. local db will be flushed.");
                    flushCloudDatabase(heartBeat.getInt("startRevision"));
                    continue;
                }
            } else if (heartBeat.getInt("startRevision") > 0) {
                cloudStore.setCloudStartRevision(userInfo.getInt("userId"), heartBeat.getInt("startRevision"));
            }
            // The caller fetches the changes itself, starting from the stored local revision.
            if (heartBeat.getBoolean("hasChanged")) {
                Log.i(logTag, "syncChanges start: the latest revision on cloud is "
                        + heartBeat.getInt("latestRevision"));
                return heartBeat;
            }
            // Stops when the local copy is not ahead of the cloud, e.g. local 50 and latest 50, or
            // when the cloud's latest revision lies below its start revision. Local 60 with latest
            // 50 and start 10 is a conflict: the cache is flushed and the loop runs again.
            if (cloudRevision <= heartBeat.getInt("latestRevision")
                    || heartBeat.getInt("latestRevision") < heartBeat.getInt("startRevision")) {
                break;
            }
            Log.e(logTag, "syncChanges conflict: local revision[" + cloudRevision + "] vs cloud revision["
                    + heartBeat.getInt("latestRevision") + "]. local db will be flushed.");
            flushCloudDatabase(heartBeat.getInt("startRevision"));
        }
        Log.i(logTag, "syncChanges abort: revision[" + heartBeat.getInt("latestRevision") + "] is up to date");
        // Listeners hear the up-to-date event before downloadSyncPlaylists runs on this same
        // thread.
        dispatchEvent(new SyncUpToDateEvent(this, userInfo.getInt("userId")));
        downloadSyncPlaylists();
        return null;
    }

    /**
     * Runs on the given service and reports onStart, then onComplete with every collected change
     * or onException. The changes are applied first, and only then is toRevision stored, so a
     * failure keeps the old revision and the next sync asks for the same range again.
     * latestRevision is only logged.
     */
    private Future getPartialChanges(ExecutorService service, final int fromRevision, final int toRevision,
                                     int latestRevision, final ResultCallback2 callback) {
        Log.v(logTag, "getPartialChanges: " + fromRevision + " ~ " + toRevision + " > " + latestRevision);
        return service.submit(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                try {
                    // The server answers the range in pages; all pages are collected first.
                    List<MediaItem> changes = new ArrayList<MediaItem>();
                    // Pages start at 1. Example: totalSize 250 and pages of 100 collect 100, 200
                    // and then 250 items, and the loop stops after page 3. An empty page also ends
                    // the loop, so a totalSize that is never reached cannot keep it running.
                    for (int page = 1; ; page++) {
                        ItemList result = (ItemList)MediaCloudClient.initialize(appContext)
                                .changes(fromRevision, toRevision, page).get();
                        changes.addAll(result.items);
                        if (result.items.isEmpty() || changes.size() >= result.getInt("totalSize"))
                            break;
                    }
                    int userId = getUserId();
                    database.applyChanges(userId, fromRevision, changes);
                    // The stored revision becomes toRevision, which is where the next heartbeat
                    // and fetch start.
                    cloudStore.setCloudRevision(userId, toRevision);
                    if (callback != null) {
                        callback.onComplete(changes, null);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "getPartialChanges failed", e);
                    if (callback != null) {
                        callback.onException(CloudException.fromException(e));
                    }
                }
            }
        });
    }

    /**
     * Deletes the cache file of every cached item below "/PDVD/", applies an empty change list
     * from revision 0, stores the given value as the user's start revision and announces a sync.
     * Callers pass the heartbeat's startRevision, or 0 from a refreshing sign-in check. Needs
     * userInfo to be set.
     */
    private void flushCloudDatabase(final int latestRevision) {
        Log.v(logTag, "flushCloudDatabase: startRevision will update to rev: " + latestRevision);
        int userId = userInfo.getInt("userId");
        int pageBase = 0;
        while (true) {
            // Cache files are deleted before the database call below, while this query still
            // returns the items that name them.
            ItemList changes = database.queryChangesSorted(userId, "/PDVD/",
                    SortOrder.ASC, 400, pageBase++);
            // The loop ends only when a round returns no items.
            if (changes.items.size() == 0)
                break;
            for (MediaItem item : changes.items) {
                deleteCacheFile(item);
            }
        }

        List<MediaItem> changes = Collections.<MediaItem>emptyList();
        database.applyChanges(userId, 0, changes);
        cloudStore.setCloudStartRevision(userId, latestRevision);
        dispatchEvent(new SyncEvent(this, userId));
    }

    private void deleteCacheFile(MediaItem item) {
        CacheManager.deleteCacheFile(appContext, item);
    }

    /**
     * Pages through the staged sync items below "/PDVD/" from page 0 and deletes each item's cache
     * file, returning on the first empty page. Needs userInfo to be set.
     */
    private void deleteLegacyCacheFiles() {
        Log.v(logTag, "deleteLegacyCacheFiles");
        int userId = userInfo.getInt("userId");
        int page = 0;
        while (true) {
            List<MediaItem> items = ChangeStore.getTempSyncItems(database.database, userId, "/PDVD/", page).items;
            if (items.size() == 0) {
                return;
            }
            for (MediaItem item : items) {
                deleteCacheFile(item);
            }
            page++;
        }
    }

    /**
     * Blocks until the current sync ends. Failures and cancellation are logged and swallowed, so
     * callers go on to read the database whatever the sync's outcome.
     */
    final void waitForSyncTask() {
        if (syncTask != null) {
            try {
                syncTask.get();
            } catch (Exception e) {
                Log.e(logTag, "_waitForSyncTask failed", e);
            }
        }
    }

    /**
     * Asks the server for the metadata of one path. It returns the first item, marked for update,
     * when the answer holds at least one item. It returns null when there is none or the request
     * fails.
     */
    private MediaItem getCloudMetadata(String path)
    {
        Log.v(logTag, "getCloudMetadata");
        MediaItem cloudItem = null;
        try {
            String[] paths = {path};
            ItemList result = (ItemList)MediaCloudClient.initialize(appContext).metadata(paths).get();
            if (result.getInt("totalSize") > 0) {
                cloudItem = result.items.get(0);
                cloudItem.setAction(ActionType.UPDATE);
            }
        } catch (Exception e) {
            Log.e(logTag, "getCloudMetadata failed", e);
        }
        return cloudItem;
    }

    /**
     * Returns true only when this call created the folder on the server. It returns false when the
     * path is under none of the four folders, when the folder is already cached or when creation
     * fails. Prefixes are tried in the order video upload, photo upload, video thumbnail, photo
     * thumbnail, and the first match wins.
     */
    final boolean ensureUploadFolder(String path) throws CloudException {

        // If no upload or thumbnail folder prefix matches, the path parameter is invalid.
        String targetPath = null;
        if (path.startsWith(MediaPaths.getMobileUploadPath(MediaType.Video))) {
            targetPath = MediaPaths.getMobileUploadPath(MediaType.Video);
        } else if (path.startsWith(MediaPaths.getMobileUploadPath(MediaType.Photo))) {
            targetPath = MediaPaths.getMobileUploadPath(MediaType.Photo);
        } else if (path.startsWith(MediaPaths.getMobileThumbPath(MediaType.Video))) {
            targetPath = MediaPaths.getMobileThumbPath(MediaType.Video);
        } else if (path.startsWith(MediaPaths.getMobileThumbPath(MediaType.Photo))) {
            targetPath = MediaPaths.getMobileThumbPath(MediaType.Photo);
        }

        if (targetPath == null) {
            return false;
        }

        // If the folder metadata has been queried, don't execute server request.
        MediaItem result = getCloudItemByPath(targetPath);
        if (result != null) {
            return false;
        }

        boolean ret = true;
        try {
            Log.v(logTag, "createUploadFolder");
            MobileUploadMetadata metadata = MobileUploadMetadata.create();
            result = (MediaItem)MediaCloudClient.initialize(appContext).createFolder(
                    targetPath, metadata, System.currentTimeMillis()).get();
            result.setAction(ActionType.UPDATE);
        } catch (Exception e) {
            // When the server reports that the folder exists, its metadata is fetched so it can
            // still be cached below.
            if (e instanceof CloudException) {
                CloudException ex = (CloudException)e;
                if (ex.errorType == CloudError.PATH_EXISTED)
                    result = getCloudMetadata(targetPath);
            }
            ret = false;
        } finally {
            // Runs on success and on the existing-folder path, so the next call for the same
            // folder finds it cached and skips the server.
            if (result != null) {
                database.addChange(userInfo.getInt("userId"), result);
            }
        }

        return ret;
    }

    /**
     * Authorizes if needed and waits for a running sync, so the page reflects the latest applied
     * changes.
     */
    final ItemList getPlaylistPage(String uuid, SortOrder sortBy,
                                   int startIndex, int size) throws CloudException {
        ensureUserId();
        waitForSyncTask();
        String playlistPath = MediaPaths.toDirectoryPath(uuid);
        return database.queryChangesSorted(signedInUserId, playlistPath, sortBy, startIndex, size);
    }

    /**
     * Unlike getPlaylistPage, this neither authorizes nor waits for the sync; it reads with the
     * stored user id as it stands.
     */
    private ItemList queryPlaylistItems(String uuid, String keyword, SortOrder sortBy,
                                        int startIndex, int size) {
        String playlistPath = MediaPaths.toDirectoryPath(uuid);
        return ChangeStore.queryChanges(database.database, signedInUserId, playlistPath, keyword,
                sortBy, startIndex, size);
    }

    /**
     * Throws PATH_NOT_EXISTED when the playlist is not cached. Entries keep the media list's
     * order; entries that are not cached or are not file paths are skipped. For a playlist whose
     * sync state is not UNSYNC, each item's index becomes its local media id when that id is
     * positive.
     */
    private ItemList getPlaylistMediaItems(int userId, String uuid) throws CloudException {
        MediaItem playlist = getItemByPath(userId, MediaPaths.toDirectoryPath(uuid));
        if (playlist == null) {
            throw new CloudException(CloudError.PATH_NOT_EXISTED, "Playlist [" + uuid + "] not found");
        }
        ItemList result = new ItemList();
        String[] mediaList = playlist.tags.getMediaList();
        if (mediaList != null && mediaList.length > 0) {
            for (String mediaPath : mediaList) {
                MediaItem mediaItem = getItemByPath(userId, mediaPath);
                if (mediaItem != null && MediaPaths.isFilePath(mediaItem.getString("path"))) {
                    if (playlist.getSyncState() != SyncState.UNSYNC) {
                        int updateIndex = updateLocalFile(userId, mediaItem);
                        if (updateIndex > 0) {
                            mediaItem.index = updateIndex;
                        }
                    }
                    result.addItem(mediaItem);
                }
            }
        }
        return result;
    }

    /* package */ final MediaItem getCloudItemByPath(String path) throws CloudException {
        // May contact the server to learn the user id, and can throw when authorization fails.
        ensureUserId();
        return getItemByPath(signedInUserId, path);
    }

    /**
     * Reads the local cache only, for whatever user id it is given.
     */
    private MediaItem getItemByPath(int userId, String path) {
        return ChangeStore.getItem(database.database, userId, path);
    }

    // Event operations
    public final void addListener(CloudEventListener listener) {
        String eventName = listener.eventClass.getSimpleName();
        synchronized(listeners) {
            HashSet<CloudEventListener> set = listeners.get(eventName);
            if (set == null) {
                set = new HashSet<CloudEventListener>();
                listeners.put(eventName, set);
            }
            set.add(listener);
        }
        Log.v(logTag, "addListener: " + eventName);
    }

    /**
     * Looks up the event's own runtime class name, so a listener registered for a parent event
     * class does not receive subclasses. Listeners run on the dispatching thread while the map
     * lock is held, so onEvent must not add a listener for the event being dispatched, and a slow
     * listener delays every other dispatch.
     */
    final void dispatchEvent(CloudEvent event) {
        String eventName = event.getClass().getSimpleName();
        synchronized(listeners) {
            HashSet<CloudEventListener> set = listeners.get(eventName);
            if (set != null) {
                for (CloudEventListener listener : set) {
                    listener.onEvent(event);
                }
            }
        }
    }

    /**
     * With isRefresh the task authorizes, stops pending auto sync, flushes the local cache with
     * start revision 0, sends a heartbeat and starts a new sync; without it the task only
     * authorizes. The callback's onComplete and the SignInEvent fire in every case, the event
     * carrying the user id or -1. isSignIn is set before the started sync has finished.
     */
    public final void checkSignedIn(final boolean isRefresh, final ResultCallback2 callback) {
        Log.v(logTag, "isSignedIn");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSignIn = false;
                int userId = -1;
                CloudException error = null;
                try {
                    if (callback != null)
                        callback.onStart();
                    if (isRefresh) {
                        ensureAuthorized();
                        cancelAutoSync();
                        userId = getUserId();
                        // flushCloudDatabase reads userInfo, which ensureAuthorized has just set.
                        flushCloudDatabase(0);
                        tickHeartBeat();
                        syncChanges();
                        isSignIn = true;
                    } else {
                        ensureAuthorized();
                        isSignIn = true;
                        userId = getUserId();
                    }
                } catch (Exception e) {
                    error = CloudException.fromException(e);
                } finally {
                    if (callback != null)
                        callback.onComplete(isSignIn, error);
                    dispatchEvent(new SignInEvent(CloudManager.this, isSignIn ? userId : -1));
                }
            }
        });
    }

    /**
     * First tries the stored token. If that throws, SignInTask runs on this same pool thread with
     * the given activity. A SignInEvent is dispatched in every case, with -1 when the stored
     * sign-in did not work.
     */
    public final void signIn(final Activity context)
    {
        Log.v(logTag, "signIn");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v(logTag, "auth");
                boolean isSignIn = false;
                int userId = -1;
                try {
                    ensureAuthorized();
                    userId = getUserId();
                    // When ensureAuthorized had to contact the server, authorize2 has already
                    // started a sync; this call replaces it, since syncChanges cancels the
                    // previous task.
                    syncChanges();
                    if (CloudManager.this.userInfo != null) {
                        isSignIn = true;
                    }
                } catch (Exception e) {
                    // No usable stored sign-in: the sign-in screen takes over.
                    new SignInTask(CloudManager.this, context).run();
                } finally {
                    if (!isSignIn) {
                        // No auto sync is left scheduled for a user who is not signed in.
                        stopAutoSyncTimer();
                    }
                    dispatchEvent(new SignInEvent(CloudManager.this, isSignIn ? userId : -1));
                }
            }
        });
    }

    /**
     * Cancels a running sync, interrupting it, and submits a new one. The task either finds the
     * cache up to date, in which case checkRevision has already notified listeners and synced
     * playlists, or fetches the range from the stored revision to the cloud's latest and then
     * syncs playlists. Every run, even a failed one, ends with the timer restarted while
     * authorized and a SyncEvent.
     */
    public final void syncChanges() {
        Log.v(logTag, "syncChanges");
        if (syncTask != null) {
            syncTask.cancel(true);
        }

        // The one-element array lets the task see its own Future, which exists only after submit
        // returns, so its finally block clears syncTask only when no newer sync has replaced it.
        final Future[] current = new Future[1];
        syncTask = current[0] = executor.submit(new Runnable() {
            @Override
            public void run() {
                int userId = -1;
                try {
                    // Flushes the local database first when the cloud revisions were reset.
                    ResponseModel heartBeat = checkRevision();
                    // Read after checkRevision, so a failure there leaves -1 for the SyncEvent
                    // below.
                    userId = getUserId();
                    if (heartBeat != null) {
                        int revision = cloudStore.getCloudRevision(userId);
                        int latestRevision = heartBeat.getInt("latestRevision");
                        // The fetch runs on another pool thread while this one waits for it.
                        // Example: stored revision 40 and latest 55 request changes 40 to 55 and
                        // then store 55.
                        getPartialChanges(executor, revision, latestRevision, latestRevision, null).get();
                        downloadSyncPlaylists();
                    }
                } catch (Exception e) {
                    Log.e(logTag, "checkForChanges failed", e);
                } finally {
                    // Cleared before the event, so waitForSyncTask never waits on a finished task;
                    // only this task's own entry is cleared, so a newer task stays visible.
                    if (syncTask == current[0]) {
                        syncTask = null;
                    }
                    if (userInfo != null) {
                        startAutoSync();
                    }
                    dispatchEvent(new SyncEvent(CloudManager.this, userId));
                }
            }
        });
    }

    /**
     * Cancels auto sync, then asks the server to revoke the token. Only a confirmed revocation
     * clears the session, the user's stored revision and the stored sign-in. The callback always
     * gets the success flag and never an error. The SignOutEvent carries the old user id, because
     * the id is reset only after it is dispatched.
     */
    public final void signOut(final ResultCallback2 callback) {
        Log.v(logTag, "signOut");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean signOutSuccess = false;

                try {
                    // Cancel auto-sync of heart beat.
                    cancelAutoSync();

                    // Revoke token from server.
                    MediaCloudClient client = MediaCloudClient.initialize(appContext);
                    // Local sign-in state is cleared only when the server confirms the token was
                    // revoked; get() throws the server's error, which keeps the user signed in
                    // locally.
                    client.signOut().get();
                    {
                        signOutSuccess = true;
                        if (client.getAuthorizeTask() != null) {
                            client.getAuthorizeTask().cancel(true);
                        }

                        // Cancel the authorization task.
                        if (authTask != null) {
                            authTask.cancel(true);
                        }
                        authTask = null;
                        userInfo = null;

                        // Remove sign in state locally in the database
                        cloudStore.setCloudRevision(signedInUserId, 0);
                        UserSchema.clearSignIn(database.database);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "signOut failed with exception: " + e.getMessage());
                } finally {
                    if (callback != null) {
                        callback.onComplete(Boolean.valueOf(signOutSuccess), null);
                    }
                    dispatchEvent(new SignOutEvent(CloudManager.this, signedInUserId));
                    if (signOutSuccess)
                        signedInUserId = -1;
                }
            }
        });
    }

    /**
     * With isRefresh the task waits for a running sync first; otherwise it reports what is cached
     * right now.
     */
    public final void getPlaylistItems(final String uuid, final boolean isRefresh, final ResultCallback2 callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                try {
                    ensureUserId();
                    if (isRefresh) {
                        waitForSyncTask();
                    }
                    ItemList result = getPlaylistMediaItems(signedInUserId, uuid);
                    if (callback != null) {
                        callback.onComplete(result, null);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "getPlaylistItems failed", e);
                    if (callback != null) {
                        callback.onException(CloudException.fromException(e));
                    }
                }
            }
        });
    }

    /**
     * Gives -1 whenever userInfo is null, for example after a heartbeat dropped a revoked session,
     * while signedInUserId can still hold the id.
     */
    public final int getUserId() {
        int userId = -1;
        if (userInfo != null) {
            userId = userInfo.getInt("userId");
        }
        return userId;
    }

    /**
     * Get download URL of a specified media item.
     * @param path path of the media item to download
     * @param callback callback function to receive downloads URL.
     */
    public final void getDownloadUrl(final String path, final ResultCallback2 callback)
    {
        Log.v(logTag, "getDownloadUrl");
        // Thrown on the caller's thread before any pool work, so the callback is never called.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is mandatory");
        }

        executor.execute(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                try {
                    ensureAuthorized();
                    String url = requestDownloadUrl(path);
                    if (callback != null) {
                        callback.onComplete(url, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // Every failure is reported as REQUEST_EXCEPTION with the exception's
                        // message as its response, replacing whatever type fromException gave.
                        CloudException exception = CloudException.fromException(e);
                        if (exception == null) {
                            exception = new CloudException(CloudError.REQUEST_EXCEPTION);
                        } else {
                            exception.errorType = CloudError.REQUEST_EXCEPTION;
                            exception.errorResponse = e.getMessage();
                        }
                        callback.onException(exception);
                    }
                }
            }
        });
    }

    /**
     * Waits for the client's request object and builds the HTTP request only to read its URI;
     * nothing is sent here.
     */
    private String requestDownloadUrl(String path) throws Exception {
        return ((ApiRequest)MediaCloudClient.initialize(appContext).getDownloadRequest(path).get())
                .createRequest().getURI().toString();
    }

    /**
     * Like getDownloadUrl but without authorizing first, and the error type from fromException is
     * kept.
     */
    private void fetchDownloadUrl(ExecutorService service, final String path, final ResultCallback2 callback) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                try {
                    String url = requestDownloadUrl(path);
                    if (callback != null) {
                        callback.onComplete(url, null);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "fetchDownloadUrl failed", e);
                    if (callback != null) {
                        callback.onException(CloudException.fromException(e));
                    }
                }
            }
        });
    }

    /**
     * A null playlist throws on the caller's thread. Each media path gets its own pool task
     * sharing the one callback, so onStart and onComplete arrive once per path, in any order and
     * possibly at the same time.
     */
    private void downloadMediaItemsInPlaylist(final MediaItem playlist, final boolean isSync,
                                              final ResultCallback2 callback) {
        Log.v(logTag, "downloadMediaItemsInPlaylist");
        if (playlist == null) {
            throw new IllegalArgumentException("downloadMediaItemsInPlaylist without playlist metadata");
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String[] mediaList = playlist.tags.getMediaList();
                if (mediaList == null) {
                    return;
                }
                for (String mediaPath : mediaList) {
                    fetchDownloadUrl(executor, mediaPath, callback);
                }
            }
        });
    }

    /**
     * Builds the POST request on the caller's thread, reading the access token from the database,
     * and returns it without sending it.
     */
    public final HttpUriRequest buildThumbnailRequest(String path, String thumbnailSize) {
        ApiRequest request = ApiRequest.create(RequestMethod.POST, ApiEndpoint.THUMBNAIL.serverName);
        request.addParam("accessToken", database.getAccessToken());
        request.addParam("path", path);
        request.addParam("dimension", thumbnailSize);
        return request.createRequest();
    }

    /**
     * Reports one page of 30 songs sorted by name; page -1 reports every song.
     */
    public final void getSongs(final int page, final ResultCallback2 callback)
    {
        Log.v(logTag, "getSongs");

        executor.execute(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                try {
                    ensureUserId();
                    waitForSyncTask();
                    // Pages hold 30 songs; the page number is passed through unchanged.
                    ItemList result = ChangeStore.getSongs(database.database, signedInUserId, 30, page);
                    if (callback != null) {
                        callback.onComplete(result, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // Every failure, an authorization failure included, reaches the callback
                        // as REQUEST_EXCEPTION; the original error only goes to the stack trace.
                        callback.onException(new CloudException(CloudError.REQUEST_EXCEPTION));
                    }
                }
            }
        });
    }

    /**
     * For each stored playlist of the type it sets the child count, sets the index to the first
     * positive local media id for playlists that are not UNSYNC, and picks a thumbnail path. Music
     * playlists get a cover built from up to four distinct downloaded thumbnails; other types use
     * the first cached item that has a thumbPath. Everything, HttpClientFactory.downloadFile calls
     * included, runs on the caller's thread.
     */
    final ItemList loadPlaylistWithThumbnails(int userId, PlaylistType playlistType, boolean isDownloadThumb) {
        ItemList resultItems = ChangeStore.getPlaylists(database.database, userId, playlistType, isDownloadThumb);

        for (MediaItem resultItem : resultItems.items) {
            MediaMetadata tags = resultItem.tags;

            String[] mediaList = tags.getMediaList();
            // A playlist without a media list counts no children.
            tags.setChildCount(mediaList == null ? 0 : mediaList.length);
            if (mediaList != null && mediaList.length > 0) {

                if (resultItem.getSyncState() != SyncState.UNSYNC) {
                    // Use the local file index of the first media item that has one.
                    for (String mediaPath : mediaList) {
                        MediaItem mediaItem = getItemByPath(userId, mediaPath);
                        int updateIndex = updateLocalFile(userId, mediaItem);
                        if (updateIndex > 0) {
                            resultItem.index = updateIndex;
                            break;
                        }
                    }
                }
                // Update thumbPath
                String thumbPath = null;
                if (playlistType == PlaylistType.Music) {
                    ArrayList<String> keys = new ArrayList<String>();
                    ArrayList<String> coverPaths = new ArrayList<String>();
                    int countOfDownloadThumbnail = 0;
                    for (String mediaPath : mediaList) {
                        MediaItem mediaItem = getItemByPath(userId, mediaPath);
                        if (mediaItem == null) {
                            continue;
                        }
                        MediaMetadata mediaItemTag = mediaItem.tags;
                        String mediaThumbnailUrl = mediaItemTag.getThumbnailUrl();
                        if (TextUtils.isEmpty(mediaThumbnailUrl)) {
                            continue;
                        }
                        // Tracks of the same album and artist share one key, so an album adds only
                        // one cover; items with neither album title nor artist use their thumbnail
                        // URL as the key.
                        String key = "";
                        if (!TextUtils.isEmpty(mediaItemTag.getString("albumTitle"))
                                || !TextUtils.isEmpty(mediaItemTag.getAlbumArtistOrTitle())) {
                            key = mediaItemTag.getString("albumTitle") + "_" + mediaItemTag.getAlbumArtistOrTitle();
                        } else {
                            key = mediaThumbnailUrl;
                        }
                        if (keys.contains(key)) {
                            continue;
                        }
                        // Fetch the thumbnail into the local cache.
                        File thumbFile = HttpClientFactory.downloadFile(appContext,
                                mediaThumbnailUrl, DownloadMediaType.THUMBNAIL, null);
                        if (thumbFile != null) {
                            // A key is recorded only after a file was obtained, so a failed fetch
                            // lets a later track of the same album try again.
                            keys.add(key);
                            coverPaths.add(thumbFile.getPath());
                            countOfDownloadThumbnail += 1;
                        }
                        // A music cover combines at most four thumbnails.
                        if (countOfDownloadThumbnail >= 4) {
                            break;
                        }
                    }
                    if (countOfDownloadThumbnail == 0) {
                        // If no thumbnail, get default cover
                        thumbPath = MediaPaths.getThumbnailPath(mediaList[0]);
                    } else {
                        // Combine the cached thumbnails into a playlist cover.
                        thumbPath = BitmapUtil.createPlaylistCoverPath(coverPaths, appContext);
                    }
                } else {
                    for (String mediaPath : mediaList) {
                        MediaItem mediaItem = getItemByPath(userId, mediaPath);
                        if (mediaItem == null) {
                            continue;
                        }
                        if (!TextUtils.isEmpty(mediaItem.tags.getString("thumbPath"))) {
                            thumbPath = MediaPaths.getThumbnailPath(mediaPath);
                            break;
                        }
                    }
                }
                // Stays null for a non-music playlist whose cached items have no thumbPath.
                tags.setThumbPath(thumbPath);
            }
        }
        return resultItems;
    }

    public final void downloadPlaylist(final String path)
    {
        Log.v(logTag, "downloadPlaylist");
        // A null or empty path is ignored and nothing is queued.
        if (path == null || path.isEmpty())
            return ;

        executor.execute(new DownloadPlaylistTask(this, path));
    }

    /**
     * Runs on the thread that called it, which during a sync is the sync thread, so thumbnail
     * downloads add to the sync's time. Only playlists in SYNCING state are queued. A failure in
     * one playlist type is logged and the other types still run.
     */
    final void downloadSyncPlaylists() {
        Log.v(logTag, "downloadSyncPlaylists");

        for ( PlaylistType type : PlaylistType.values()) {
            try {
                ItemList playlists = loadPlaylistWithThumbnails(signedInUserId, type, true);
                for (MediaItem playlist : playlists.items) {
                    if (playlist.getSyncState() == SyncState.SYNCING) {
                        String path = playlist.getString("path");
                        syncPlaylist(path, playlist.getSyncState());
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "downloadSyncPlaylists failed with PlaylistType: " + type, e);
            }
        }
    }

    public final void syncPlaylist(final String path, final SyncState syncState) {
        Log.v(logTag, "syncPlaylist");
        // A null or empty path is ignored and nothing is queued.
        if (path == null || path.isEmpty())
            return ;

        executor.execute(new SyncPlaylistTask(this, path, syncState));
    }

    /**
     * Returns -1 for a missing item or a non-file path; otherwise the media store id that
     * findMediaId gives for the item's local file.
     */
    private int updateLocalFile(int userId, MediaItem mediaItem) {
        if (mediaItem == null) {
            return -1;
        }
        String mediaPath = mediaItem.getString("path");
        if (!MediaPaths.isFilePath(mediaPath)) {
            return -1;
        }

        // The local file location depends on the parent folder's cached item as well as the media
        // item.
        String parentPath = MediaPaths.getParentDirectory(mediaPath);
        MediaItem parentItem = getItemByPath(userId, parentPath);
        File file = MediaPaths.getLocalFile(mediaItem, parentItem);
        return (PlaylistManager.findMediaId(appContext, mediaItem.getMediaType(), file.getPath()));
    }

    // Steps of the sync and its tasks.

    final void cancelPendingSync() {
        // Cancels only the scheduled task; the timer thread keeps running.
        cancelAutoSync();
    }

    final void resetSyncTimers() {
        // Also ends the timer thread, so only startAutoSync schedules syncs again.
        stopAutoSyncTimer();
    }

    /** The heart beat result when the cloud has changes, or null when the local cache is up to date. */
    final ResponseModel fetchChangeSummary() throws CloudException {
        return checkRevision();
    }

    final Future fetchChangesPage(ExecutorService service, int startRevision, int latestRevision,
                                  int page, ResultCallback callback) {
        // The returned Future lets the caller wait for the page to be handled.
        return service.submit(new PartialChangesTask(this, startRevision, latestRevision, page, callback));
    }

    /** Deletes the cached files of the items that the staged changes replace. */
    final void deleteCacheFiles() {
        deleteLegacyCacheFiles();
    }

    final void finishSync() {
        // The timer restarts only while authorized, as at the end of syncChanges.
        if (userInfo != null) {
            startAutoSync();
        }
    }

    final void clearSyncState() {
        // Drops the reference without cancelling the task, so waitForSyncTask then returns at
        // once.
        syncTask = null;
    }

    final ItemList getPlaylistContent(int userId, String path) throws CloudException {
        // The path is given as the playlist's uuid, which getPlaylistMediaItems turns into a
        // directory path.
        return getPlaylistMediaItems(userId, path);
    }

    final ItemList getFilesForDate(String path, String date, SortOrder sortOrder,
                                   int limit, int offset) {
        // Reads the cache directly, without authorizing or waiting for a sync, under the stored
        // user id.
        return ChangeStore.getAlbumFilesByDate(database.database, signedInUserId,
                MediaPaths.toDirectoryPath(path), date, sortOrder, limit, offset);
    }

    final void saveItem(MediaItem item) {
        // Stored under signedInUserId as it stands, without authorizing first.
        database.addChange(signedInUserId, item);
    }

    /** Tells the listeners of the shared instance that the cached items changed. */
    static void notifyMediaChanged() {
        // Reading the shared instance once keeps the null check and the dispatch on the same
        // object even if a release clears the field meanwhile.
        CloudManager manager = sInstance;
        if (manager != null) {
            manager.dispatchEvent(new SyncEvent(manager, manager.signedInUserId));
        }
    }

    final String resolveDownloadUrl(String path) throws Exception {
        return requestDownloadUrl(path);
    }

    final void downloadPlaylistItems(MediaItem playlist, boolean isSync, ResultCallback callback) {
        executor.execute(new DownloadPlaylistItemsTask(this, callback, playlist, isSync));
    }

    final void deleteCloudFile(ExecutorService service, String path, ResultCallback callback) {
        service.execute(new DeleteFileTask(this, path, callback));
    }

    // Requests of the pages and players; each reports to its callback on a pool thread.

    /** Signs in with the access token that the sign-in page gave. */
    public final void authorize(String accessToken, ResultCallback callback) {
        // Each task below receives this manager and runs on its pool, reporting through the
        // callback it was given.
        executor.execute(new Authorize2Task(this, accessToken, callback));
    }

    public final void getSignInUrl(ResultCallback callback) {
        executor.execute(new SignInUrlTask(this, callback));
    }

    public final void verifySignIn(boolean isRefresh, ResultCallback callback) {
        executor.execute(new IsSignedInTask(this, isRefresh, callback));
    }

    /** The e-mail of the signed-in user, or null when nobody is signed in. */
    public final String getAccountName() {
        // Without an authorized session it falls back to the stored sign-in row, whose displayName
        // authorize2 fills with the e-mail.
        if (userInfo != null) {
            return userInfo.getString("email");
        }
        ContentValues user = UserSchema.getSignInUser(database.database);
        return user == null ? null : user.getAsString("displayName");
    }

    /** Reports the cached item of the path, after the running sync when waitForSync is set. */
    public final void downloadFile(String path, boolean waitForSync, ResultCallback callback) {
        executor.execute(new MetadataTask(this, waitForSync, path, callback));
    }

    public final void getFile(String path, boolean waitForSync, ResultCallback callback) {
        // Same request as downloadFile.
        downloadFile(path, waitForSync, callback);
    }

    public final void open(String path) {
        // Same as downloadPlaylist, so an empty path is ignored.
        downloadPlaylist(path);
    }

    public final void openWithInfo(String path, SyncState syncState) {
        // Same as syncPlaylist, so an empty path is ignored.
        syncPlaylist(path, syncState);
    }

    public final void deleteCloudFiles(Collection paths, CloudFileListener listener) {
        // The deletion task is handed the download and upload managers along with the paths.
        executor.execute(new DeleteFilesTask(this, listener, DownloadManager.getInstance(),
                UploadManager.getInstance(appContext), paths));
    }

    public final void groupByAlbum(int page, ResultCallback callback) {
        executor.execute(new GroupByAlbumTask(this, page, callback));
    }

    public final void getSongsByAlbum(String albumTitle, String albumArtist, int page, ResultCallback callback) {
        executor.execute(new SongsByAlbumTask(this, albumTitle, albumArtist, page, callback));
    }

    public final void groupByArtist(int page, ResultCallback callback) {
        executor.execute(new GroupByArtistTask(this, page, callback));
    }

    public final void getSongsByArtist(String artist, int page, ResultCallback callback) {
        executor.execute(new SongsByArtistTask(this, artist, page, callback));
    }

    public final void getPlaylists(PlaylistType playlistType, ResultCallback callback) {
        executor.execute(new PlaylistsTask(this, playlistType, callback));
    }

    public final void getPlaylistContent(String path, ResultCallback callback) {
        executor.execute(new PlaylistContentTask(this, path, callback));
    }

    public final void getPlaylistsContent(String json, ResultCallback callback) {
        executor.execute(new PlaylistsContentTask(this, json, callback));
    }

    public final void getFolders(String path, int page, ResultCallback callback) {
        executor.execute(new FoldersTask(this, path, page, callback));
    }

    public final void getDates(String path, int page, ResultCallback callback) {
        executor.execute(new DatesTask(this, path, page, callback));
    }

    public final void getFilesForDate(String path, String date, SortOrder sortOrder, int page,
                                      ResultCallback callback) {
        executor.execute(new FilesForDateTask(this, path, date, sortOrder, page, callback));
    }

    public final void getFiles(String path, int limit, int offset, ResultCallback callback) {
        executor.execute(new FilesTask(this, path, limit, offset, callback));
    }

    /** Makes sure the upload folder exists, then asks the server where to upload the file. */
    public final void getUploadRequest(String path, long modifiedMillis, MediaType mediaType,
                                       MediaMetadata metadata, int partsCount, long size,
                                       ResultCallback callback) {
        // The task is built on the caller's thread; authorization then runs on the pool. Only
        // CloudException is caught: an authorization failure goes to task.fail, and whatever
        // task.succeed does next runs on that pool thread.
        final UploadRequestTask task = new UploadRequestTask(this, path, size, mediaType, metadata,
                partsCount, modifiedMillis, callback);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureAuthorized();
                    task.succeed(null);
                } catch (CloudException e) {
                    task.fail(e);
                }
            }
        });
    }

    public final void listUploads(String uploadUrl, ResultCallback callback) {
        executor.execute(new ListUploadTask(this, uploadUrl, callback));
    }

    public final void completeUpload(String uploadUrl, int partsCount, ResultCallback callback) {
        executor.execute(new CompleteUploadTask(this, uploadUrl, partsCount, callback));
    }

    public final void abortUpload(String uploadUrl, ResultCallback callback) {
        executor.execute(new AbortUploadTask(this, uploadUrl, callback));
    }
}
