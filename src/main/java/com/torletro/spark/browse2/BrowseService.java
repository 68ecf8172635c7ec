/*
 * Exposes media browsing, editing, search and sharing to JavaScript through @JavascriptInterface
 * methods, and answers each request by calling the named JS callback through the HufHost. All
 * instances share one static media tree and BrowseClient. The first live instance builds them in
 * initDevice and the last one tears them down in release, with live instances counted in refCount
 * under a one-permit semaphore. Paged browse and thumbnail requests become BrowseTask objects.
 * They run on this instance's three-thread executor and stay tracked by ticket in activeTasks
 * until the task reports back through onBrowseTerminated. Create, destroy, update, reorder, search
 * and send-to-list requests each start a dedicated new thread instead.
 */
package com.torletro.spark.browse2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.common.Releasable;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse.BrowseNode;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.MimeTypeBrowser;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.media.HufBrowser;
import com.torletro.spark.media.ImageHandler;
import com.torletro.spark.media.MediaStoreMusicHandler;
import com.torletro.spark.media.VideoBrowser;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.MediaChangeObserver;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.spark.icon.IconCache;
import com.torletro.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class BrowseService implements Releasable, BrowseListener {
    final static String TAG = BrowseService.class.getSimpleName();

    /**
     * Root of the shared media tree, created by the first instance and set back to null when the
     * reference count reaches zero.
     */
    private static HufBrowser mediaLibrary = null;
    /**
     * Static and package-visible so the worker thread classes can read it as owner.browser; it is
     * null before the first initDevice and after the last release, and the callers here check for
     * that.
     */
    static BrowseClient browser = null;
    /**
     * Number of live instances; only the step to 1 builds the shared state and only the step to 0
     * clears it.
     */
    private static final AtomicInteger refCount = new AtomicInteger(0);

    HufHost hufHost = null;

    /* Guards initialization and release. */
    private static Semaphore lock = new Semaphore(1, true);

    /**
     * Keeps track of work to be executed asynchronously.
     */
    private ExecutorService executor;

    /**
     * Keeps track of Browse Task by session Id.
     */
    private HashMap activeTasks = null;

    /**
     * Each construction counts as one reference, so every BrowseService needs exactly one matching
     * release call before the shared state can be torn down.
     */
    public BrowseService(HufHost host) {
        hufHost = host;
        activeTasks = new HashMap();
        initDevice();
    }

    /**
     * Increments the shared count under the semaphore and, for the first instance only, builds the
     * media tree and starts the caches; every call also creates this instance's own three-thread
     * executor. Exceptions are caught and logged, and the permit is returned only if it was still
     * held.
     */
    public void initDevice() {
        boolean locked = false;
        try {
            lock.acquire();
            // Records that the permit is held, so the catch block can tell whether it must give it
            // back.
            locked = true;
            // try to get an access to device
            int rc = refCount.incrementAndGet();
            Log.d(TAG, "Reference Count = " + rc);
            // rc == 1 means no other instance is alive, e.g. the count goes from 0 to 1 on the
            // first construction; a second instance gets 2 and reuses the existing tree.
            if (rc == 1) {
                // first instance started, initialize all devices
                Log.d(TAG, "Initializing");
                MediaChangeObserver.init(hufHost.getApplicationContext());
                // This local shadows the static browser field, which is why the BrowseClient below
                // is assigned through this.browser.
                MimeTypeBrowser browser = MimeTypeBrowser.getInstance();

                mediaLibrary = new HufBrowser(hufHost.getApplicationContext(), "id_medialibrary",
                        "Media Library");
                mediaLibrary.attachHost(hufHost);

                // The library hangs under the MimeTypeBrowser singleton; release later calls
                // clear() on the same singleton.
                browser.addChild(mediaLibrary);

                // The BrowseClient wraps the singleton and is the object that tasks, worker
                // threads and getMediaItem browse through.
                this.browser = new BrowseClient(browser);

                // Each of the three handler blocks is guarded by its own flag on the library, so
                // each handler is added at most once to a given HufBrowser.
                if (!mediaLibrary.isLoaded) {
                    HufBrowser library = mediaLibrary;
                    Logger.log("d", HufBrowser.TAG, "[enableMusicHandler]");
                    BrowseNode handler = new MediaStoreMusicHandler(library.context, "music", "music",
                            "all music", "music album", "music artist", "music playlist");
                    // The music and video handlers get the library's host attached before being
                    // added; the image handler below is added without attachHost.
                    handler.attachHost(library.hufHost);
                    library.addChild(handler);
                    library.isLoaded = true;
                }
                if (!mediaLibrary.isScanning) {
                    HufBrowser library = mediaLibrary;
                    Logger.log("d", HufBrowser.TAG, "[enableVideoHandler]");
                    BrowseNode handler = new VideoBrowser(library.context, "video", "video", "all video",
                            "local media");
                    handler.attachHost(library.hufHost);
                    library.addChild(handler);
                    library.isScanning = true;
                }
                if (!mediaLibrary.isEnabled) {
                    HufBrowser library = mediaLibrary;
                    Logger.log("d", HufBrowser.TAG, "[enableImageHandler]");
                    library.addChild(new ImageHandler(library.context, "image", "image", "all images",
                            "local media"));
                    library.isEnabled = true;
                }

                // A failed thumbnail cache start is only logged; initialization carries on
                // regardless.
                if (!ThumbnailCache.initialize(hufHost.getApplicationContext())) {
                    Log.e(TAG, "Failed to initialize thumbnail cache service");
                }

                BucketCache.registerObservers();
            }
            
            // Use a thread pool size 3.
            executor = Executors.newFixedThreadPool(3);
            // Cleared before releasing, so an exception thrown after this point cannot make the
            // catch block release the permit a second time.
            locked = false;
            lock.release();
        } catch (Exception ex) {
            // The semaphore is released here if an exception skipped lock.release().
            if (locked)
                lock.release();
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Decrements the shared count under the same semaphore. At zero it clears the singleton tree,
     * drops the static references and releases the observer and the caches. Every instance then
     * shuts down its own executor, whose shutdownNow interrupts running browse tasks and discards
     * queued ones, and finally drops its host.
     */
    @Override
    public void release() {
        HufHost hufHost = this.hufHost;
        try {
            lock.acquire();
            int rc = refCount.decrementAndGet();
            Log.d(TAG, "Reference Count = " + rc);
            if (rc == 0) {
                Log.d(TAG, "Uninitializing");
                MimeTypeBrowser browser = MimeTypeBrowser.getInstance();
                if (browser != null)
                    browser.clear();
                mediaLibrary = null;
                this.browser = null;
                MediaChangeObserver.release();
                ThumbnailCache.release(hufHost);
                BucketCache.invalidateCache();
            } else if (rc < 0) { // just in case
                refCount.set(0);
                Log.v(TAG, "Reference Count is Corrected to 0");
            }

            // Cancel all browse tasks.
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }

            lock.release();
        } catch (Exception ex) {
            Log.e(TAG, "Uninitialization failed", ex);
        }
        this.hufHost = null;
    }

    /**
     * Builds a BrowseTask from the string arguments sent by JavaScript and queues it. offset and
     * count fall back to 0 when null or empty, and mode falls back to 0 when null; e.g. offset "",
     * count "20", mode "1" yields offset 0, count 20 and a browse without thumbnail callbacks. A
     * non-numeric value or a null thumbnailPageSize throws inside the try, so the request is only
     * logged and no task is queued.
     */
    @JavascriptInterface
    public void browse(String objectId, String offset, String count, String ticket,
            String callbackName, String thumbnailPageSize, String mode, String upnpSearchString) {

        try {
            // The task captures the current static BrowseClient and this instance's host; the
            // ticket becomes its session id for the thumbnail queue and for callbacks.
            BrowseTask task = new BrowseTask(browser, hufHost, ticket, callbackName, this);

            task.objectId = objectId;
            if (offset != null && offset.length() > 0)
                task.offset = Integer.valueOf(offset);
            else
                task.offset = 0;

            if (count != null && count.length() > 0)
                task.count = Integer.valueOf(count);
            else
                task.count = 0;

            task.setPageSize(thumbnailPageSize);
            /* Browse mode, 0 when not specified. */
            if (mode == null)
                task.mode = 0;
            else
                task.mode = Integer.parseInt(mode);

            // A search string whose parsed value is null or empty counts as no filter at all.
            SearchCriteria criteria = new SearchCriteria(upnpSearchString);
            if (criteria.searchValue == null || criteria.searchValue.equals(""))
                // Null criteria or criteria applied with empty string.
                task.filter = null;
            else
                task.filter = criteria;
            
            // The task runs on one of three pool threads; while all three are busy it waits in the
            // executor's queue.
            this.executor.execute(task);

            // Put task to active task queue.
            this.activeTasks.put(ticket, task);
        } catch (Exception ex) {
            Log.e(TAG, "browse failed", ex);
        }
    }

    /**
     * Send thumbnail event. JavaScript would call this function to retrieve
     * updated thumbnails
     */
    @JavascriptInterface
    public void getThumbnails(String json, String sessionID, String callbackName,
            String thumbnailPageSize) {
        try {
            BrowseTask task = new BrowseTask(browser, hufHost, sessionID, callbackName, this);
            task.json = json;
            task.setPageSize(thumbnailPageSize);
            // Mode 2 makes the task read json as an array of item ids and queue a thumbnail
            // request for each image or video id instead of browsing a container.
            task.mode = 2;

            this.executor.execute(task);

            // Put task to active task queue.
            this.activeTasks.put(sessionID, task);
        } catch (Exception ex) {
            Log.e(TAG, "thumbnail failed", ex);
        }
    }

    /**
     * Browses synchronously on the calling thread for one item at offset 0, with an empty session
     * id and no filter; returns null while no shared BrowseClient exists.
     */
    @JavascriptInterface
    public BrowseResult getMediaItem(String objectID) {

        // Use count 1 to browse one item of the model.
        return this.browser != null ? this.browser.browse(objectID, 0, 1, "", true, null) : null;
    }

    /**
     * Called from a task's finishBrowse on its worker thread, removing the finished session from
     * activeTasks.
     */
    @Override
    public void onBrowseTerminated(String sessionId) {
        Log.d(TAG, "Thread " + sessionId + " is terminated and removed from pool.");
        activeTasks.remove(sessionId);
    }

    /**
     * Cancels current in-progress browsing with the sessionId. If the session
     * Id is not tracked, terminate immediately.
     */
    @JavascriptInterface
    public void cancelRequest(String ticket, String callbackName) {
        // A ticket with no tracked task still gets a BROWSE_INTERRUPTED callback, so the
        // JavaScript side gets an answer in both branches.
        BrowseTask task = (BrowseTask) this.activeTasks.get(ticket);
        if (task != null) {
            Log.d(TAG, "Cancel " + ticket);
            // Sets the flag the task polls between steps and stops its pending thumbnail
            // generation; the task sends BROWSE_INTERRUPTED from finishBrowse once it sees the
            // flag.
            task.cancel();
        } else {
            // If the session Id can't be found. Force terminate.
            BrowseTask.sendInterrupted(ticket, hufHost, callbackName);
        }
    }

    // ////////////////////////////////////////
    // Material: CreateObject
    // ////////////////////////////////////////
    @JavascriptInterface
    public void createObject(String objectId, String json, String ticket, String callbackName) {
        // Each editing request gets a fresh thread rather than a pool slot, so these calls are not
        // limited by the executor's three threads.
        new CreateObjectThread(this, json, objectId, ticket, callbackName).start();
    }

    // ////////////////////////////////////////
    // Material: DestroyObject
    // ////////////////////////////////////////
    @JavascriptInterface
    public void destroyObject(String objectId, String json, String ticket, String callbackName) {
        new DestroyObjectThread(this, json, objectId, ticket, callbackName).start();
    }

    // ////////////////////////////////////////
    // Material: UpdateObject
    // ////////////////////////////////////////
    @JavascriptInterface
    public void updateObject(String objectId, String json, String ticket, String callbackName) {
        new UpdateObjectThread(this, objectId, json, ticket, callbackName).start();
    }

    // ////////////////////////////////////////
    // Material: ReorderObject
    // ////////////////////////////////////////
    @JavascriptInterface
    public void reorderObject(String objectId, String json, String ticket, String callbackName) {
        new ReorderObjectThread(this, json, objectId, ticket, callbackName).start();
    }

    // ////////////////////////////////////////
    // Material: Search
    // ////////////////////////////////////////
    @JavascriptInterface
    public void search(String objectId, String typeName, String ticket, String sortKey,
            String filter, String callbackName) {
        new SearchThread(this, objectId, typeName, ticket, sortKey, filter, callbackName).start();
    }

    // ////////////////////////////////////////
    // Send to
    // ////////////////////////////////////////

    @JavascriptInterface
    public void getSendToList(String mimetype, String count, String ticket, String callbackName) {
        new SendToListThread(this, mimetype, count, ticket, callbackName).start();
    }

    /**
     * Splits url on ';' into URIs and opens the system chooser for them. Two or more URIs, e.g.
     * "a;b", use ACTION_SEND_MULTIPLE with the whole list as EXTRA_STREAM; a single URI uses
     * ACTION_SEND with just that one.
     */
    @JavascriptInterface
    public void getShareSysChooser(String mimeType, String url) {
        // IconCache is used here only for its context and package manager.
        IconCache common = new IconCache(hufHost);
        String url_array[] = url.split(";");
        ArrayList<Uri> uri_array = new ArrayList<Uri>(url_array.length);
        for (int i = 0; i < url_array.length; i++) {
            Logger.log("d", IconCache.TAG, "startSendToIntent: url=" + url_array[i]);
            Uri uri = Uri.parse(url_array[i]);
            uri_array.add(uri);
        }

        Intent intent = new Intent();
        intent.setType(mimeType);
        if (uri_array.size() > 1) { // Send multiple files
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_STREAM, uri_array);
        } else { // Send only one file
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri_array.get(0));
        }
        common.context.startActivity(Intent.createChooser(intent,
                App.getResString(R.string.Share_to)));
    }

    /**
     * Sends the URIs straight to one named activity, but only when that package and class resolve
     * for the same send intent; otherwise it logs and returns without starting anything.
     */
    @JavascriptInterface
    public void startSendTo(String packageName, String className, String mimeType, String url) {
        IconCache common = new IconCache(hufHost);
        String url_array[] = url.split(";");
        ArrayList<Uri> uri_array = new ArrayList<Uri>(url_array.length);
        for (int i = 0; i < url_array.length; i++) {
            Logger.log("d", IconCache.TAG, "startSendToIntent: url=" + url_array[i]);
            Uri uri = Uri.parse(url_array[i]);
            uri_array.add(uri);
        }

        Intent intent = new Intent();
        intent.setType(mimeType);
        if (uri_array.size() > 1) { // Send multiple files
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else { // Send only one file
            intent.setAction(Intent.ACTION_SEND);
        }
        // The action and type are set before this check, so the query resolves the intent that
        // will actually be launched; the explicit class is set only afterwards, so the check still
        // resolves against the implicit intent.
        if (!isSendTarget(common.packageManager, intent, packageName, className)) {
            Log.e(TAG, "startSendTo: no send target " + packageName + "/" + className);
            return;
        }
        intent.setClassName(packageName, className);
        if (uri_array.size() > 1) { // Send multiple files
            intent.putExtra(Intent.EXTRA_STREAM, uri_array);
        } else { // Send only one file
            intent.putExtra(Intent.EXTRA_STREAM, uri_array.get(0));
        }

        common.context.startActivity(intent);
    }

    /**
     * True only when some activity resolved for the intent with MATCH_DEFAULT_ONLY has both the
     * given package name and the given activity class name; null names fail at once.
     */
    private static boolean isSendTarget(PackageManager pm, Intent intent, String packageName,
            String className) {
        if (packageName == null || className == null)
            return false;
        List<ResolveInfo> activities = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (activities == null)
            return false;
        for (ResolveInfo info : activities) {
            if (info.activityInfo != null && packageName.equals(info.activityInfo.packageName)
                    && className.equals(info.activityInfo.name))
                return true;
        }
        return false;
    }
}
