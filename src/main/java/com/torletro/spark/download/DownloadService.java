/*
 * Android bound service that queues and runs media downloads in three modes, MANUAL, AUTO and
 * THUMBNAIL, each with its own request map keyed by task id and its own pausable pool (MANUAL uses
 * two). enqueue stores a request, raises the mode's progress total and submits it to the pool that
 * getExecutor picks. The static helpers retryDownload, notifyProgress and completeDownloads let
 * package code report back; completeDownloads schedules a DelayedCleanupTask that resets the mode
 * two seconds later. Battery, Wi-Fi and network observers registered in onCreate pause and resume
 * pools. resumeDownloads gates AUTO on the network, the data-plan preference or networkAvailable
 * flag, batteryOk and a finished MANUAL progress.
 */
package com.torletro.spark.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torletro.callback.CloudFileListener;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.wonton.CloudPreferences;
import com.torletro.wonton.ConnectivityMonitor;
import com.torletro.wonton.PausableExecutor;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {

    static final String TAG = DownloadService.class.getSimpleName();
    private final IBinder binder = new DownloadBinder(this);

    /**
     * Each pool is a PausableExecutor, so stopDownloads and resumeDownloads can pause and resume
     * one mode's work; getExecutor chooses among these four.
     */
    private PausableExecutor manualPool = PausableExecutor.create(10);
    private PausableExecutor manualSinglePool = PausableExecutor.create(1);
    private PausableExecutor autoPool = PausableExecutor.create(2);
    private PausableExecutor thumbnailPool = PausableExecutor.create(5);
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * One map per mode, keyed by getTaskId. enqueue uses it to detect duplicate requests and retry
     * uses it to swap a task back in; writes also run inside synchronized(map) blocks, not only
     * through the map's own concurrency.
     */
    private ConcurrentHashMap<String, DownloadTask2> manualRequests = new ConcurrentHashMap<String, DownloadTask2>();
    private ConcurrentHashMap<String, DownloadTask2> autoRequests = new ConcurrentHashMap<String, DownloadTask2>();
    private ConcurrentHashMap<String, DownloadTask2> thumbnailRequests = new ConcurrentHashMap<String, DownloadTask2>();

    private DownloadStatusListener monitor;

    Timer rescheduleTimer = new Timer("DownloadService Re-schedule Timer");
    /**
     * Milliseconds passed to Timer.schedule for a DelayedCleanupTask, so a mode's counters and
     * queue survive 2000 ms after completeDownloads.
     */
    private final long rescheduleDelay = 2000;

    /**
     * Per-mode cleanup timers, created lazily by scheduleCleanup and cancelled and nulled by
     * cancelTimer, so at most one cleanup is pending per mode at a time.
     */
    Timer manualTimer = null;
    Timer autoTimer = null;

    /**
     * Progress exists only for MANUAL and AUTO; getStatus returns null for THUMBNAIL, so thumbnail
     * requests never change any totals.
     */
    private DownloadProgress manualStatus = new DownloadProgress(this, (byte) 0);
    private DownloadProgress autoStatus = new DownloadProgress(this, (byte) 0);

    /**
     * Recomputes batteryOk as charging or not low; for example, a low battery while charging still
     * counts as OK. It then resumes AUTO, or pauses it otherwise.
     */
    private Observer batteryObserver = new Observer() {
        @Override
        public void update(Observable arg0, Object arg1) {
            batteryOk = (DisplayUtils.isCharging(getApplicationContext()) ||
                         !DisplayUtils.isBatteryLow(getApplicationContext())
                         ? true
                         : false);
            if (batteryOk) {
                resumeDownloads(DownloadMode.AUTO);
            } else {
                stopDownloads(DownloadMode.AUTO);
            }
        }
    };

    /**
     * Stores the current network check in networkAvailable, which resumeDownloads consults for
     * AUTO when the data-plan preference is off. On loss it pauses AUTO and then calls
     * resumeDownloads, whose own checks decide whether AUTO restarts.
     */
    private Observer wifiObserver = new Observer() {
        @Override
        public void update(Observable arg0, Object arg1) {
            boolean connected = DisplayUtils.checkNetWork(getApplicationContext());
            networkAvailable = connected;
            if (connected) {
                resumeDownloads(DownloadMode.AUTO);
            } else {
                stopDownloads(DownloadMode.AUTO);
                resumeDownloads(DownloadMode.AUTO);
            }
        }
    };

    /**
     * Updates whose payload is not a Boolean are logged as a warning and otherwise ignored.
     */
    private Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (!(data instanceof Boolean)) {
                Log.w(TAG, "Network observer receive update, but data is not Boolean.");
                return;
            }

            boolean connected = (Boolean) data;
            if (connected) {
                stopDownloads(DownloadMode.AUTO);
                stopDownloads(DownloadMode.MANUAL);
            } else {
                resumeDownloads(DownloadMode.MANUAL);
                resumeDownloads(DownloadMode.AUTO);
            }
        }
    };

    /**
     * Starting values until onCreate and the observers refresh them; use3GDataPlan is reloaded
     * from CloudPreferences on every AUTO resume.
     */
    private boolean use3GDataPlan = true;
    boolean networkAvailable = true;
    boolean batteryOk = true;


    @Override
    public void onCreate() {
        super.onCreate();
        // Register network/battery observers
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(getApplicationContext(), null);
        monitor.addObserverBatteryEvent(this.batteryObserver);
        monitor.addObserverWiFiEvent(this.wifiObserver);
        monitor.addNetworkObserver(this.networkObserver);
        monitor.release();

        this.monitor = new DownloadStatusListener(this, (byte) 0);

        this.batteryOk = (DisplayUtils.isCharging(getApplicationContext()) ||
                          !DisplayUtils.isBatteryLow(getApplicationContext())
                          ? true
                          : false);
        this.networkAvailable = DisplayUtils.checkNetWork(getApplicationContext());
        // Pausing then resuming AUTO lets resumeDownloads re-evaluate network, battery, data plan
        // and MANUAL progress, starting from a paused pool.
        stopDownloads(DownloadMode.AUTO);
        resumeDownloads(DownloadMode.AUTO);
        // With no network at all, both MANUAL and AUTO stay paused.
        if (!DisplayUtils.isNetworkAvailable(getApplicationContext())) {
            stopDownloads(DownloadMode.AUTO);
            stopDownloads(DownloadMode.MANUAL);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("LocalService", "Received start id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(getApplicationContext(), null);
        monitor.deleteObserverBatteryEvent(this.batteryObserver);
        monitor.deleteObserverWiFiEvent(this.wifiObserver);
        monitor.deleteNetworkObserver(this.networkObserver);
        monitor.release();

        // shutdownNow, under the ExecutorService contract, stops accepting work and halts queued
        // tasks not yet started; nulling the field makes the guard skip a second shutdown.
        if (this.manualPool != null) {
            this.manualPool.shutdownNow();
            this.manualPool = null;
        }

        if (this.manualSinglePool != null) {
            this.manualSinglePool.shutdownNow();
            this.manualSinglePool = null;
        }

        if (this.autoPool != null) {
            this.autoPool.shutdownNow();
            this.autoPool = null;
        }

        if (this.thumbnailPool != null) {
            this.thumbnailPool.shutdownNow();
            this.thumbnailPool = null;
        }

        // Timer.cancel ends the timer thread and purge drops its cancelled tasks.
        if(this.rescheduleTimer != null){
            this.rescheduleTimer.cancel();
            this.rescheduleTimer.purge();
            this.rescheduleTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return this.binder;
    }

    /**
     * Maps a mode to its request map. Any other mode, including null, yields null, which
     * removeRequest, enqueue and retry treat as nothing to do.
     */
    final ConcurrentHashMap<String, DownloadTask2> getRequestMap(DownloadMode mode)
    {
        if (DownloadMode.MANUAL == mode) {
            return this.manualRequests;
        } else if (DownloadMode.AUTO == mode) {
            return this.autoRequests;
        } else if (DownloadMode.THUMBNAIL == mode) {
            return this.thumbnailRequests;
        }
        return null;
    }

    /**
     * Public alias of getStatus, likewise null for THUMBNAIL.
     */
    public final DownloadProgress getProgress(DownloadMode mode) {
        return getStatus(mode);
    }

    public final DownloadProgress getStatus(DownloadMode mode)
    {
        if (DownloadMode.MANUAL == mode) {
            return this.manualStatus;
        } else if (DownloadMode.AUTO == mode) {
            return this.autoStatus;
        }
        return null;
    }

    /**
     * True for CloudDownloader and ThumbnailDownloader instances; getExecutor sends those MANUAL
     * requests to manualPool and every other MANUAL request to manualSinglePool.
     */
    static boolean isLargeRequest(DownloadTask2 request) {
        return request instanceof CloudDownloader || request instanceof ThumbnailDownloader;
    }

    /**
     * Chooses a pool by the request's mode; a mode outside the switch leaves the result null, and
     * enqueue and retry then skip execution.
     */
    private ExecutorService getExecutor(DownloadTask2 request) {
        ExecutorService threadPool = null;
        switch (request.getDownloadMode()) {
        case MANUAL:
            if (isLargeRequest(request))
                threadPool = this.manualPool;
            else
                threadPool = this.manualSinglePool;
            break;
        case AUTO:
            threadPool = this.autoPool;
            break;
        case THUMBNAIL:
            threadPool = this.thumbnailPool;
            break;
        }
        return threadPool;
    }

    /**
     * enqueue calls this so that a request arriving within the 2000 ms window stops an earlier
     * cleanup from resetting the new batch.
     */
    final void cancelTimer(DownloadMode mode) {
        if (DownloadMode.AUTO == mode) {
            if (this.autoTimer != null) {
                this.autoTimer.cancel();
                this.autoTimer.purge();
                this.autoTimer = null;
            }
        } else if (DownloadMode.MANUAL == mode) {
            if (this.manualTimer != null) {
                this.manualTimer.cancel();
                this.manualTimer.purge();
                this.manualTimer = null;
            }
        }
    }

    // Restarts the delayed cleanup of the given mode's queue and counters.
    void scheduleCleanup(DownloadMode mode) {
        // Dropping any pending cleanup first means repeated completeDownloads calls push the
        // cleanup to 2000 ms after the last call.
        cancelTimer(mode);
        Timer timer;
        if (DownloadMode.AUTO == mode) {
            if (this.autoTimer == null) {
                this.autoTimer = new Timer();
            }
            timer = this.autoTimer;
        } else if (DownloadMode.MANUAL == mode) {
            if (this.manualTimer == null) {
                this.manualTimer = new Timer();
            }
            timer = this.manualTimer;
        } else {
            timer = null;
        }
        timer.schedule(new DelayedCleanupTask(this, mode), this.rescheduleDelay);
    }

    /**
     * Returns the mode's isFinished flag; it is false when the mode has no progress object, as for
     * THUMBNAIL or null.
     */
    final boolean hasActiveDownloads(DownloadMode mode) {
        boolean active = false;
        DownloadProgress status = getStatus(mode);
        if (status != null) {
            active = status.isFinished();
        }
        return active;
    }

    /**
     * Reads total, completed, failed and speed from the mode's progress. It passes them, with the
     * hasActiveDownloads flag and the optional error, to DownloadManager.notifyStatus.
     */
    final void reportStatistics(DownloadMode mode, Exception error) {
        // We don't consider thumbnail download requests in this case.
        if (DownloadMode.THUMBNAIL != mode) {
            DownloadManager downloadManager = DownloadManager.getInstance();
            DownloadProgress status = getStatus(mode);
            if (downloadManager != null && status != null) {
                downloadManager.notifyStatus(mode,
                                             hasActiveDownloads(mode),
                                             status.getTotal(),
                                             status.getCompleted(),
                                             status.getFailed(),
                                             status.getSpeed(),
                                             error);
            }

            downloadManager.release();
        }
    }

    /**
     * Returns the removed request, or null when the id is absent or the mode has no map.
     */
    final DownloadTask2 removeRequest(String id, DownloadMode mode)
    {
        ConcurrentHashMap<String, DownloadTask2> request = getRequestMap(mode);
        if (request == null) {
            return null;
        }

        synchronized (request) {
            Log.d(TAG, "Remove media download request: " + id);
            return request.remove(id);
        }
    }

    /**
     * MANUAL always pauses manualPool, but pauses manualSinglePool only when the network is
     * available or the Wi-Fi access point is not enabled.
     */
    public final void stopDownloads(DownloadMode mode) {
        if (mode == DownloadMode.MANUAL) {
            this.manualPool.pause();
            if (DisplayUtils.isNetworkAvailable(getApplicationContext()) || !DisplayUtils.isWifiApEnabledStatic()) {
                this.manualSinglePool.pause();
            }
        } else if (mode == DownloadMode.AUTO) {
            this.autoPool.pause();
        } else if (mode == DownloadMode.THUMBNAIL) {
            this.thumbnailPool.pause();
        }
    }

    /**
     * Network availability is checked first for every mode; without it nothing resumes and only a
     * verbose log is written.
     */
    public final void resumeDownloads(DownloadMode mode) {
        boolean allow = false;
        if (!DisplayUtils.isNetworkAvailable(getApplicationContext())) {
            Log.v(TAG, "Try resume download but no network available: " + mode);
            return;
        }

        if (DownloadMode.AUTO == mode) {
            // Auto mode runs only when the network and battery allow it and manual downloads are finished
            CloudManager manager = CloudManager.acquire(getApplicationContext());
            int userId = manager.getUserId();
            manager.release();
            CloudPreferences pref = CloudPreferences.getInstance(getApplicationContext());
            use3GDataPlan = pref.isUse3GDataPlan(userId);
            pref.release();
            // For example, with the data-plan preference off and networkAvailable false, AUTO
            // stays paused even on a full battery. With either one true, batteryOk set and MANUAL
            // finished, autoPool resumes.
            if ((use3GDataPlan || networkAvailable)
                    && batteryOk
                    && this.getStatus(DownloadMode.MANUAL).isFinished()) {
                allow = true;
            }
        } else {
            allow = true;
        }

        if (allow) {
            // MANUAL resumes both of its pools, whichever of them stopDownloads paused.
            if (mode == DownloadMode.MANUAL) {
                this.manualPool.resume();
                this.manualSinglePool.resume();
            } else if (mode == DownloadMode.AUTO) {
                this.autoPool.resume();
            } else if (mode == DownloadMode.THUMBNAIL) {
                this.thumbnailPool.resume();
            }
        }
    }

    /**
     * A thumbnail counts as missing when the item's tags hold no thumbPath string.
     */
    public static boolean isThumbMissing(MediaItem item) {
        return item.tags.getString("thumbPath") == null;
    }

    /**
     * Queues a request unless its id is already in the mode's map. A duplicate is not run again:
     * the new listener is handed to the existing request's listener through onSuccess, and a
     * warning is logged.
     */
    final void enqueue(DownloadTask2 request, CloudFileListener listener)
    {
        DownloadMode mode = request.getDownloadMode();
        String id = request.getTaskId();

        ConcurrentHashMap<String, DownloadTask2> requestMap = getRequestMap(mode);
        if (requestMap == null) {
            return;
        }

        if (requestMap.containsKey(id)) {
            DownloadTask2 existRequest = requestMap.get(id);

            DownloadListener existListener = existRequest.getListener();
            if (existListener != null && listener != null)
                existListener.onSuccess(listener);

            Log.w(TAG, "Download duplicate file");

        } else {
            // A new MANUAL request pauses AUTO; DelayedCleanupTask resumes AUTO once MANUAL has
            // finished.
            if (DownloadMode.MANUAL == mode) {
                // AUTO doesn't need to cancel itself.
                stopDownloads(DownloadMode.AUTO);
            }

            synchronized (requestMap) {
                Log.d(TAG, "Queuing downloader: " + id + " with " + mode.name());
                requestMap.put(id, request);
            }

            // Cancelling the pending cleanup before counting keeps the new total from being reset
            // by a cleanup scheduled for the previous batch.
            cancelTimer(mode);
            DownloadProgress status = getStatus(mode);
            if (status != null) {
                status.incrementTotal();
            }

            // Submission follows the map entry and total, so a task that finishes at once is
            // already registered and counted.
            ExecutorService threadPool = getExecutor(request);
            if (threadPool != null) {
                threadPool.execute(request);
            }

            // The report shows the raised total at once.
            reportStatistics(mode, null);
        }
    }

    /**
     * Package-level entry points for code that holds the service; each one delegates to an
     * instance method.
     */
    static void retryDownload(DownloadService service, DownloadTask task) {
        service.retry(task);
    }

    static void notifyProgress(DownloadService service, DownloadMode mode) {
        service.reportStatistics(mode, null);
    }

    /** Reports the finished state and schedules the cleanup of the mode's queue and counters. */
    static void completeDownloads(DownloadService service, DownloadMode mode) {
        service.reportStatistics(mode, null);
        service.scheduleCleanup(mode);
    }

    // Puts the request back into its queue and runs it again.
    void retry(DownloadTask request) {
        // The task is reset and its attempt count raised before it is resubmitted.
        if (request != null) {
            Log.v(TAG, "Retry again: " + request.fileName);
            request.reset();
            request.incrementAttempts();
            String id = request.getTaskId();
            ConcurrentHashMap<String, DownloadTask2> requestMap = getRequestMap(request.getDownloadMode());
            ExecutorService threadPool = getExecutor(request);
            if (requestMap != null && threadPool != null) {
                // Under the map lock the old entry is removed. If that entry was cancelled the
                // retry stops there, leaving the id out of the map; otherwise the reset task takes
                // its place and is executed.
                synchronized (requestMap) {
                    DownloadTask2 existRequest = requestMap.remove(id);
                    if (existRequest != null && existRequest.isCancelled()) {
                        return;
                    }
                    requestMap.put(id, request);
                }
                threadPool.execute(request);
            }
        }
    }

}
