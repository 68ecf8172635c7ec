package com.torletro.spark.upload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torletro.huf4android.DisplayUtils;
import com.torletro.mediacloud.CloudManager;
import com.torletro.spark.browse2.ThrottledTask;
import com.torletro.wonton.CloudPreferences;
import com.torletro.wonton.ConnectivityMonitor;
import com.torletro.wonton.PausableExecutor;
import com.torletro.network2.ResultCallback2;

import java.io.File;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Runs file uploads in two independent queues, MANUAL and AUTO. Each queue has its own executor,
 * task map, stats and completion timer. Manual uploads take priority, and AUTO stays paused while
 * any MANUAL job is unfinished.
 */
public class UploadService extends Service {
    static final String TAG = UploadService.class.getSimpleName();

    // Default interval between manualTimer / autoTimer firing (i.e. waiting for jobs to complete)
    private final long delay = 2000;

    // Timer to check jobs status at manual mode
    private Timer manualTimer = null;

    // Timer to check jobs status at automatic mode
    private Timer autoTimer = null;

    // This is the object that receives interactions from clients.
    private final IBinder binder = new UploadBinder(this);

    // Executor to run jobs
    private PausableExecutor manualExecutor = PausableExecutor.create(10);
    /**
     * Automatic uploads get only 2 worker threads, against 10 for manual uploads.
     */
    private PausableExecutor autoExecutor = PausableExecutor.create(2);

    // All uploads being processed at manual/auto mode
    private ConcurrentHashMap manualUploads = new ConcurrentHashMap();
    /**
     * Maps are keyed by file path, and that key is what rejects duplicates in enqueue.
     */
    private ConcurrentHashMap autoUploads = new ConcurrentHashMap();

    /**
     * Single shared timer for delayed retries; it is cancelled and nulled in onDestroy.
     */
    Timer rescheduleTimer = new Timer("UploadService Re-schedule Timer");

    // UploadState for manual mode
    private UploadStats manualState = new UploadStats(this);

    // UploadState for automatic mode
    private UploadStats autoState = new UploadStats(this);

    boolean networkOk = true;
    private boolean mobileDataAllowed = true;
    boolean batteryOk = true;

    private UploadServiceHolder uploadCallback = new UploadServiceHolder(this);

    private Observer batteryObserver = new Observer() {
        public final void update(Observable observable, Object data) {
            // A battery counts as ok if it is charging or not low.
            batteryOk = DisplayUtils.isCharging(getApplicationContext()) || !DisplayUtils.isBatteryLow(getApplicationContext());
            if (batteryOk) {
                resumeUploads(StartMode.AUTO);
            } else {
                pauseUploads(StartMode.AUTO);
            }
        }
    };

    private Observer wifiObserver = new Observer() {
        public final void update(Observable observable, Object data) {
            networkOk = DisplayUtils.checkNetWork(getApplicationContext());
            if (networkOk) {
                resumeUploads(StartMode.AUTO);
            } else {
                pauseUploads(StartMode.AUTO);
                resumeUploads(StartMode.AUTO);
            }
        }
    };

    private Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // The monitor is expected to pass whether the network is restricted as a Boolean;
            // anything else is ignored.
            if (!(o instanceof Boolean)) {
                Log.w(TAG, "Network observer receive update, but data is not Boolean.");
                return;
            }
            Boolean isRestricted = (Boolean) o;
            if (isRestricted) {
                pauseUploads(StartMode.AUTO);
                pauseUploads(StartMode.MANUAL);
            } else {
                // MANUAL is resumed first because AUTO resumes only once MANUAL is done.
                resumeUploads(StartMode.MANUAL);
                resumeUploads(StartMode.AUTO);
            }
        }
    };

    UploadListener uploadListener = new UploadListener() {
        @Override
        public synchronized void onFinished(String filePath, StartMode startMode) {
            // Removing the task from the map first means a late or repeated callback for the same
            // path finds nothing and does nothing.
            ThrottledTask task = (ThrottledTask) getUploads(startMode).remove(filePath);
            if (task != null) {
                if (task.getClient() != null) {
                    task.getClient().onComplete(filePath);
                }
                getState(startMode).incrementCompleted();

                // Once the stats say every started job has finished, a delayed final report and
                // cleanup is scheduled instead of an immediate progress report.
                if (isIdle(startMode)) {
                    scheduleJobDone(startMode, null);
                } else {
                    reportStatus(startMode, null);
                }
            }
        }

        @Override
        public synchronized void onError(final String filePath, final StartMode startMode, final Exception e) {
            // Interruption comes from cancellation, so it is neither counted as a failure nor
            // retried.
            if (e != null && e instanceof InterruptedException) {
                return;
            }
            Log.v(TAG, "UpdateListener listener failed : " + filePath);

            final ThrottledTask task = (ThrottledTask) getUploads(startMode).remove(filePath);
            if (task == null) {
                // task has been cleanup, skip the error handling
                return;
            }

            if (task.isRetryable()) {
                // Retryable tasks stay counted as started and are re-queued 25 seconds later under
                // the same path. Other jobs therefore cannot appear finished while a retry is
                // pending.
                rescheduleTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        if (filePath != null && startMode != null) {
                            Log.v(TAG, "Retry again: " + filePath);
                            // Retry
                            task.reset();
                            getUploads(startMode).put(filePath, task);
                            getExecutor(startMode).execute(task);
                        }
                    }
                }, 25000L);

            } else {
                // invoke failed callback & cleanup, and check if all jobs are finished
                if (task.getClient() != null) {
                    task.getClient().onError(e);
                }
                getState(startMode).incrementFailed();

                if (isIdle(startMode)) {
                    scheduleJobDone(startMode, e);
                } else {
                    reportStatus(startMode, e);
                }
            }
        }

        @Override
        public synchronized void onProgress(String filePath, StartMode startMode, float progress) {
            // This uses get, not remove, because the task is still running.
            ThrottledTask task = (ThrottledTask) getUploads(startMode).get(filePath);
            if (task != null) {
                getState(startMode).addProgress(progress);
                // notify event
                reportStatus(startMode, null);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "bind UploadService");
        return binder;
    }

    /**
     * Called by the system when the service is first created.       Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // add battery/network observer
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(getApplicationContext(), null);
        monitor.addObserverBatteryEvent(batteryObserver);
        monitor.addObserverWiFiEvent(wifiObserver);
        monitor.addNetworkObserver(networkObserver);
        // Observers stay registered after release and are removed again in onDestroy.
        monitor.release();

        batteryOk = DisplayUtils.isCharging(getApplicationContext()) || !DisplayUtils.isBatteryLow(getApplicationContext());
        networkOk = DisplayUtils.checkNetWork(getApplicationContext());
        pauseUploads(StartMode.AUTO);
        resumeUploads(StartMode.AUTO);

        // With no network at all, both queues start paused; the observers resume them later.
        if (!DisplayUtils.isNetworkAvailable(getApplicationContext())) {
            pauseUploads(StartMode.AUTO);
            pauseUploads(StartMode.MANUAL);
        }

        Log.v(TAG, "Create upload service");
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling {@link Context#startService}. If this is the first time the service was started, the {@link
     * #onCreate} method will be called first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Received start id " + startId + ": " + intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Notification that the service is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // cancel all uploads & reset the state
        Log.v(TAG, "Destroy upload service");

        // The stats and maps are reset, and both executors are shut down.
        cancelAll(StartMode.MANUAL);
        cancelAll(StartMode.AUTO);
        manualExecutor.shutdownNow();
        autoExecutor.shutdownNow();

        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(getApplicationContext(), null);
        monitor.deleteObserverBatteryEvent(batteryObserver);
        monitor.deleteObserverWiFiEvent(wifiObserver);
        monitor.deleteNetworkObserver(networkObserver);
        monitor.release();

        if (rescheduleTimer != null) {
            rescheduleTimer.cancel();
            rescheduleTimer.purge();
            rescheduleTimer = null;
        }
    }

    /**
     * Retrieve uploads mapping of @startMode
     */
    final ConcurrentHashMap getUploads(StartMode startMode) {
        return startMode == StartMode.AUTO ? autoUploads : manualUploads;
    }

    /**
     * Retrieve UploadState of @startMode
     */
    /** The counters of the mode, which the upload progress panel shows. */
    public final UploadStats getProgress(StartMode startMode) {
        return getState(startMode);
    }

    public final UploadStats getState(StartMode startMode) {
        return startMode == StartMode.AUTO ? autoState : manualState;
    }

    /**
     * Retrieve PausableExecutor of @startMode
     */
    final ExecutorService getExecutor(StartMode startMode) {
        return startMode == StartMode.AUTO ? autoExecutor : manualExecutor;
    }

    /**
     * Reset the state and clear the uploads of @startMode
     */
    final void cancelAll(StartMode startMode) {
        // The stats are reset before the map is cleared, so isIdle is true even while the map is
        // briefly non-empty.
        getState(startMode).reset();
        getUploads(startMode).clear();
    }

    /**
     * Return whether all jobs under @startMode are done
     */
    final boolean isIdle(StartMode startMode) {
        return getState(startMode).isDone();
    }

    /**
     * Schedule a timer to check if all jobs are finished at @startMode
     */
    final synchronized void scheduleJobDone(final StartMode startMode, final Exception e) {
        // Any pending check is replaced, so only the most recent completion event triggers the
        // final report.
        cancelTimer(startMode);

        Timer timer;
        if (startMode == StartMode.AUTO) {
            if (autoTimer == null) {
                autoTimer = new Timer();
            }
            timer = autoTimer;
        } else {
            if (manualTimer == null) {
                manualTimer = new Timer();
            }
            timer = manualTimer;
        }

        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // This is rechecked after the 2000 ms delay because enqueue may have added work in
                // the meantime, although enqueue also cancels this timer.
                if (isIdle(startMode)) {
                    Log.v(TAG, "All jobs done at " + startMode.name());

                    reportStatus(startMode, e);

                    cancelAll(startMode);

                    // Finishing all manual work is what lets the paused automatic queue run again.
                    if (StartMode.MANUAL == startMode) {
                        resumeUploads(StartMode.AUTO);
                    }
                }
            }
        }, UploadService.this.delay);
    }

    /**
     * Cancel running timer of @startMode
     */
    private synchronized void cancelTimer(StartMode startMode) {
        if (startMode == StartMode.AUTO) {
            if (autoTimer != null) {
                autoTimer.cancel();
                autoTimer.purge();
                autoTimer = null;
            }
        } else {
            if (manualTimer != null) {
                manualTimer.cancel();
                manualTimer.purge();
                manualTimer = null;
            }
        }
    }

    /**
     * Report upload state to client
     */
    final void reportStatus(StartMode startMode, Exception e) {
        UploadManager manager = UploadManager.getInstance(getApplicationContext());
        if (manager != null) {
            UploadStats state = getState(startMode);
            manager.notifyEvent(startMode, isIdle(startMode),
                    state.getStartedCount(), state.getCompletedCount(), state.getFailedCount(), state.getAverageProgress(), e);
        }
    }

    /**
     * Pause tasks of @startMode
     */
    protected final void pauseUploads(StartMode startMode) {
        if (startMode != null) {
            if (startMode == StartMode.AUTO) {
                autoExecutor.pause();
            } else {
                manualExecutor.pause();
            }
            Log.v(TAG, "Upload paused: " + startMode);
        }
    }

    /**
     * Resume upload tasks of @startMode
     */
    protected final void resumeUploads(StartMode startMode) {
        if (startMode == null) {
            return;
        }

        // Without a network, nothing resumes, whatever the queue.
        if (!DisplayUtils.isNetworkAvailable(getApplicationContext())) {
            Log.v(TAG, "Try resume upload but no network available: " + startMode);
            return;
        }

        boolean canResume = false;
        if (StartMode.MANUAL == startMode) {
            canResume = true;

        } else if (StartMode.AUTO == startMode) {
            int userId;
            CloudManager manager = CloudManager.acquire(getApplicationContext());
            userId = manager.getUserId();
            manager.release();

            CloudPreferences preferences = CloudPreferences.getInstance(getApplicationContext());
            // The mobile data preference is re-read on every AUTO resume, so preference changes
            // apply without restarting.
            mobileDataAllowed = preferences.isUse3GDataPlan(userId);
            preferences.release();

            // AUTO needs either permission to use mobile data or a usable network, plus an
            // acceptable battery, and no unfinished MANUAL jobs.
            canResume = (mobileDataAllowed || networkOk) && batteryOk && getState(StartMode.MANUAL).isDone();
        }

        if (canResume) {
            if (startMode == StartMode.AUTO) {
                autoExecutor.resume();
            } else {
                manualExecutor.resume();
            }
            Log.v(TAG, "Upload resumed: " + startMode);
        }
    }

    /**
     * Add @file to the upload list
     *
     * @param file      The file to be uploaded onto cloud
     * @param startMode The start mode of upload task.
     * @param callback  The callback to register for starting task
     */
    public synchronized final void enqueue(File file, StartMode startMode, ResultCallback2 callback) {
        ConcurrentHashMap uploads = getUploads(startMode);
        if (uploads.containsKey(file.getPath())) {
            Log.w(TAG, "Upload duplicate file");

        } else {
            // The pending "all done" timer is cancelled so the new job is not wiped by cancelAll.
            cancelTimer(startMode);

            // The started count is incremented before execute, so a fast-finishing task never
            // leaves completed greater than started.
            getState(startMode).incrementStarted();

            if (StartMode.MANUAL == startMode) {
                // A manual upload pre-empts automatic uploads until the manual queue drains.
                pauseUploads(StartMode.AUTO);
            }

            UploadTask task = new UploadTask(getApplicationContext(), file, startMode, uploadCallback, callback);
            uploads.put(file.getPath(), task);
            getExecutor(startMode).execute(task);

            reportStatus(startMode, null);
        }
    }

    /**
     * Calls cleanup on every task and then empties the map; any exception is logged and stops the
     * loop, leaving the map uncleared.
     */
    static void cancelAllUploads(ConcurrentHashMap uploadHashMap) {
        if (uploadHashMap != null) {
            try {
                for (Map.Entry<String, ThrottledTask> entry : (Set<Map.Entry<String, ThrottledTask>>) uploadHashMap.entrySet()) {
                    Log.v(TAG, "Cancel " + entry.getKey());
                    ThrottledTask value = entry.getValue();
                    value.cleanup();
                }
                uploadHashMap.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v(TAG, "Cancel all uploads...Done!");
        }
    }
}
