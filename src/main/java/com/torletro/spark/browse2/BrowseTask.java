/*
 * Runs one browse or thumbnail request on a pool thread and reports to a JavaScript callback
 * through the host. run() is a resumable state machine over setup, browse, remaining-thumbnail and
 * final steps. It is built from nested labeled blocks so each saved state jumps straight to its
 * step, and state is advanced under stateLock after each step. Modes 0 and 1 browse one page from
 * the BrowseClient, while mode 2 queues thumbnails for ids given as JSON; modes 0 and 2 then
 * stream thumbnail pages from ThumbnailCache. Cancellation is polled between steps and leads to
 * finishBrowse, which notifies the BrowseListener.
 */
package com.torletro.spark.browse2;

import android.os.Debug;
import android.os.Process;

import com.torletro.bridge.JsBridge;
import com.torletro.huf4android.HufHost;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class BrowseTask extends CancelableTask {
    private static final String TAG = BrowseTask.class.getSimpleName();

    // Following fields are set by browse().
    String objectId = null;
    /**
     * These stay -1 until browse() assigns them; run clamps negatives to 0 before browsing.
     */
    int offset = -1;
    int count = -1;

    private String sessionId = null;
    private String callbackName = null;
    /**
     * Items per thumbnail callback; with 0 or less no thumbnail queue is created.
     */
    private int pageSize = 1;

    private BrowseClient browser = null;
    private HufHost hufHost = null;

    /* debugging */
    private boolean debugAllocations = false;
    private BrowseListener listener = null;
    /**
     * Thumbnail callbacks still to send, recomputed with ThumbnailCache.getBatchCount after every
     * page.
     */
    private int remaining = 0;

    /**
     * Step index of run(): 0 setup, 1 browse, 2 remaining thumbnails, 3 final. It reaches 4 after
     * the final step in modes 0 and 2; mode 1 stops at 3 because browseRemaining does not advance
     * it.
     */
    private int state = 0;
    private Object stateLock = new Object();

    // 0: browse, 1: browse without thumbnail callbacks, 2: thumbnails of given ids.
    int mode = 0;
    /**
     * Ids parsed from json in mode 2; json itself is dropped once parsed.
     */
    private JSONArray idArray = null;

    // Arguments from getThumbnails().
    String json = null;

    // Arguments from Filter.
    SearchCriteria filter = null;

    public BrowseTask(BrowseClient browser, HufHost hufHost, String sessionId, String callbackName, BrowseListener listener) {
        this.browser = browser;
        this.hufHost = hufHost;
        this.sessionId = sessionId;
        this.callbackName = callbackName;
        this.listener = listener;
    }

    /**
     * Throws NumberFormatException for null or non-numeric text; browse() and getThumbnails()
     * catch it before the task is queued.
     */
    public final void setPageSize(String pageSize) {
        this.pageSize = Integer.parseInt(pageSize);
    }

    @Override
    public void run() {
        // Background priority keeps browse and thumbnail work from competing with the UI thread,
        // and the thread name shows the browsed id.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Thread.currentThread().setName(TAG + ": " + objectId);

        // State machine resumed at the current state:
        //   0: setup, 1: browse, 2: send remaining thumbnails, 3: finish.
        // Each completed step increments the state.
        if (debugAllocations)
            Debug.startAllocCounting();
        done: {
            sendRemaining: {
                browse: {
                    // A re-entered run starts at the saved state: 1 falls through to the browse
                    // step, 2 breaks out of browse to send thumbnails, and 3 breaks out of
                    // sendRemaining to the final step.
                    setup: switch (state) {
                    case 0: // Setup
                        if (cancelled.get()) {
                            finishBrowse();
                            break done;
                        }

                        /* Perform pre-processing operations. */
                        switch (mode) {
                        case 2:
                            try {
                                // count becomes the number of ids, e.g. ["a","b","c"] gives 3.
                                idArray = new JSONArray(this.json);
                                this.json = null; // Free memory.

                                if (idArray != null)
                                    this.count = idArray.length();
                            } catch (JSONException ex) {
                                // Malformed json leaves the setup switch without creating the
                                // queue or advancing state; the browse step still runs, and
                                // indexResults finds no idArray.
                                break setup;
                            }
                            this.json = null;
                            break;
                        default:
                            break;
                        }

                        /* Create the thumbnail queue when thumbnails are requested. */
                        if (pageSize > 0)
                            ThumbnailCache.createQueue(sessionId);

                        synchronized (stateLock) {
                            state++;
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        break browse;
                    case 3:
                        break sendRemaining;
                    default:
                        // An unexpected state leaves run without finishBrowse, so neither a
                        // callback nor the listener is notified.
                        Logger.log("e", TAG, "Unknown state: " + state);
                        break done;
                    }

                    // Browse
                    if (cancelled.get()) {
                        finishBrowse();
                        break done;
                    }

                    /* Decide which operations to perform. */
                    switch (mode) {
                    case 0:
                    case 1:
                        BrowseResult result = null;
                        String params[] = new String[1];
                        if (offset < 0)
                            offset = 0;
                        if (count < 0)
                            count = 0;
                        // The id "0" is passed as null, and the fifth argument is true when no
                        // thumbnail paging was requested (pageSize 0 or less).
                        if (browser != null)
                            result = browser.browse((!"0".equals(objectId) ? objectId : null), offset, count,
                                    sessionId, this.pageSize <= 0, filter);

                        if (result == null)
                            Logger.log("e", TAG, "Browse Result is null.");

                        // Callback if the task is still active.
                        if (!cancelled.get() && result != null) {
                            // Mode 0 tells JavaScript how many thumbnail callbacks will follow;
                            // mode 1 reports 0 because browseRemaining sends none for it.
                            this.remaining = ThumbnailCache.getBatchCount(sessionId, pageSize);
                            if (mode == 0) {
                                result.remainingCallbackCount = this.remaining;
                            } else if (mode == 1) {
                                result.remainingCallbackCount = 0;
                            }
                            // false marks the page result, as distinct from the later
                            // thumbnail-update pages.
                            result.thumbnailUpdate = false;
                            params[0] = result.toJson("BROWSE_OK");
                            hufHost.CallJSFunction(callbackName, params);
                        }
                        break;
                    case 2:
                        // Mode 2 sends no browse result here; JavaScript hears only from the
                        // thumbnail pages sent by browseRemaining.
                        indexResults();
                        break;
                    default:
                        break;
                    }

                    synchronized (stateLock) {
                        state++;
                    }
                }
                // Send remaining thumbnails
                if (cancelled.get()) {
                    finishBrowse();
                    break done;
                }

                browseRemaining();
            }
            // Final
            finishBrowse();
            synchronized (stateLock) {
                state++;
            }
        }
        if (debugAllocations) {
            Debug.stopAllocCounting();
            StringBuilder sb = new StringBuilder(1024);
            sb.append(Debug.getGlobalAllocCount()).append(" ");
            sb.append(Debug.getGlobalAllocSize()).append(" ");
            sb.append(Debug.getGlobalFreedCount()).append(" ");
            sb.append(Debug.getGlobalFreedSize()).append(" ");
            sb.append(Debug.getGlobalGcInvocationCount()).append(" ");
            sb.append(Debug.getThreadAllocCount()).append(" ");
            sb.append(Debug.getThreadAllocSize()).append(" ");
            sb.append(Debug.getThreadGcInvocationCount());
            Logger.log("d", TAG, sb.toString());
        }
        Thread.currentThread().setName(TAG + ": Idle");
    }

    /**
     * Queues a thumbnail request for each image or video id in idArray and then counts the
     * callbacks needed. The file id is the number after the last underscore, e.g.
     * "id_medialibrary_video_42" gives kind 2 and file id 42. Other ids are skipped, as are
     * entries that fail to read or parse.
     */
    private void indexResults() {
        if (idArray != null) {
            for (int i = 0; i < idArray.length(); i++) {
                try {
                    int pos;
                    String id = idArray.getString(i);
                    if (id != null) {
                        if (id.startsWith("id_medialibrary_image"))
                            // Use 3 as denotation of image
                            // thumbnail.
                            pos = 3;
                        else if (id.startsWith("id_medialibrary_video"))
                            // Use 2 as denotation of video
                            // thumbnail.
                            pos = 2;
                        else
                            continue;

                        // Get the fileID from the id string.
                        int ID = Integer.valueOf(id.substring(id.lastIndexOf('_') + 1));
                        ThumbnailCache.enqueueRequest(sessionId, ID, null, id, pos);
                    }
                } catch (JSONException ex) {
                    continue;
                } catch (IndexOutOfBoundsException ex) {
                    continue;
                } catch (NumberFormatException ex) {
                    continue;
                }
            }
            // Caculate the remaining call bak count.
            remaining = ThumbnailCache.getBatchCount(sessionId, pageSize);
        }
    }

    // Send remaining BrowseResult from remaining the thumbnail queue.
    private void browseRemaining() {
        // Sends thumbnail pages until getBatchCount reports none left. Each page takes up to
        // pageSize items from the session queue, stops early on a null item, and carries the
        // updated remaining count. Cancellation returns without sending a page or advancing state;
        // mode 1 skips the loop entirely.
        if (mode != 1) {
            String params[] = new String[1];
            while (remaining > 0) {
                BrowseResult result = new BrowseResult();
                for (int j = 0; j < pageSize && !cancelled.get(); j++) {
                    Item item = ThumbnailCache.takeThumbnailResult(hufHost.getContentResolver(),
                            sessionId);
                    if (item == null)
                        break;
                    result.addItem(item);
                }
                if (cancelled.get())
                    return;

                result.errorCode = "BROWSE_OK";
                result.ticket = this.sessionId;
                this.remaining = ThumbnailCache.getBatchCount(sessionId, pageSize);
                result.remainingCallbackCount = this.remaining;
                result.thumbnailUpdate = true;
                // Item ids get the browsed container id as prefix; in mode 2 objectId is null, so
                // the queued ids go out unchanged.
                if (this.objectId != null)
                    result.prefixIds(this.objectId);
                params[0] = result.toJson("BROWSE_OK");
                hufHost.CallJSFunction(this.callbackName, params);
            }
            synchronized (stateLock) {
                state++;
            }// state=3
        }
    }

    @Override
    public final void cancel() {
        super.cancel();
        ThumbnailCache.cancelThumbnailGeneration(hufHost.getContentResolver(), sessionId);
        synchronized (stateLock) {
            if (state == 4)
                finishBrowse();
        }
    }

    // Sends a BROWSE_INTERRUPTED result to the given callback.
    public static void sendInterrupted(String sessionId, JsBridge hostObject, String callbackName) {
        // Static, so BrowseService can answer a ticket that has no task; the result carries only
        // the ticket and the interrupted code.
        BrowseResult br = new BrowseResult();
        br.ticket = sessionId;
        br.thumbnailUpdate = false;
        String params[] = new String[1];
        params[0] = br.toJson("BROWSE_INTERRUPTED");
        hostObject.CallJSFunction(callbackName, params);
    }

    // Send Interrupted and remove queue and notify listener browse is
    // terminated.
    private void finishBrowse() {
        // Only a cancelled task reports BROWSE_INTERRUPTED; a normal finish sends nothing more but
        // still frees the session's thumbnail queue and tells the listener to forget the ticket.
        if (cancelled.get())
            sendInterrupted(sessionId, hufHost, callbackName);
        ThumbnailCache.removeQueue(sessionId);
        this.listener.onBrowseTerminated(sessionId);
    }
}
