/*
 * Updates DownloadService bookkeeping for one task outcome, chosen by result code: -101 failure,
 * -100 cancellation, 103 progress, 102 completion. A -101 failure may be retried, after five
 * seconds when the device is offline or at once for thumbnails. Otherwise the task leaves the
 * request map, and the mode's DownloadProgress counts it as failed or completed before the service
 * completes downloads or just reports progress. Unknown codes are ignored.
 */
package com.torletro.spark.download;

import android.util.Log;

import com.torletro.callback.CloudFileListener;
import com.torletro.huf4android.DisplayUtils;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class DownloadStatusListener implements DownloadListener {
    final DownloadService service;

    private DownloadStatusListener(DownloadService service) {
        this.service = service;
    }

    DownloadStatusListener(DownloadService service, byte ignored) {
        this(service);
    }

    /**
     * No-op here; the dispatcher subclass uses it to register listeners.
     */
    public void onSuccess(CloudFileListener fileListener) {
    }

    public void onFailure(final DownloadTask task, final int resultCode, final String msg) {
        DownloadMode flag;
        DownloadProgress progress;
        switch (resultCode) {
            case -101:
                Log.e(DownloadService.TAG, "onStatusUpdate: " + msg + " retries=" + task.getAttemptCount() + " (" + task.getTaskId() + ")");
                // Offline with attempts left and not cancelled: retry via the service's timer
                // after 5000 ms and publish progress now; for instance attempt 2 offline is
                // retried, attempt 3 falls through.
                if (!DisplayUtils.isNetworkAvailable(service.getApplicationContext()) && task.getAttemptCount() < 3 && !task.cancelled.get()) {
                    // retry once the network may be back
                    service.rescheduleTimer.schedule(new TimerTask() {
                        public final void run() {
                            DownloadService.retryDownload(service, task);
                        }
                    }, 5000L);
                    DownloadMode mode = task.getDownloadMode();
                    DownloadService.notifyProgress(service, mode);
                } else if (task.getState() == DownloadMediaType.THUMBNAIL && task.getAttemptCount() < 3 && task.getResultCode() == -101) {
                    // A thumbnail still holding -101 is retried immediately, without the offline
                    // or cancellation check.
                    DownloadService.retryDownload(service, task);
                } else {
                    Log.d(DownloadService.TAG, "Download Error: ticket=" + task.getTaskId() + " file=" + task.getFileName());
                    // Removal doubles as a once-only guard: if the request is already gone, the
                    // outcome is neither counted nor announced again.
                    if (service.removeRequest(task.getTaskId(), task.getDownloadMode()) != null) {
                        flag = task.getDownloadMode();
                        progress = service.getStatus(flag);
                        if (progress != null) {
                            progress.incrementFailed();
                        }

                        // When hasActiveDownloads reports true for the mode the service's
                        // completeDownloads runs; otherwise only a progress notification is sent.
                        if (service.hasActiveDownloads(flag)) {
                            DownloadService.completeDownloads(service, flag);
                        } else {
                            DownloadService.notifyProgress(service, flag);
                        }
                    }
                }
                break;
            case -100:
                Log.d(DownloadService.TAG, "Download Canceled: ticket=" + task.getTaskId() + " file=" + task.getFileName());
                // Cancellation is counted as a failure in the progress tracker.
                if (service.removeRequest(task.getTaskId(), task.getDownloadMode()) != null) {
                    flag = task.getDownloadMode();
                    progress = service.getStatus(flag);
                    if (progress != null) {
                        progress.incrementFailed();
                    }

                    if (service.hasActiveDownloads(flag)) {
                        DownloadService.completeDownloads(service, flag);
                    } else {
                        DownloadService.notifyProgress(service, flag);
                    }
                }
                break;
            case 103:
                // Progress is applied only while the task is still in its mode's request map, so
                // updates arriving after removal are dropped; with no DownloadProgress nothing is
                // notified.
                ConcurrentHashMap map = service.getRequestMap(task.getDownloadMode());
                if (map != null && map.containsKey(task.getTaskId())) {
                    flag = task.getDownloadMode();
                    progress = service.getStatus(flag);
                    if (progress != null) {
                        progress.updateSpeed(task.getProgressStep());
                        DownloadService.notifyProgress(service, flag);
                    }
                }
                break;
            case 102:
                Log.d(DownloadService.TAG, "Download Complete: ticket=" + task.getTaskId() + " file=" + task.getFileName());
                if (service.removeRequest(task.getTaskId(), task.getDownloadMode()) != null) {
                    flag = task.getDownloadMode();
                    progress = service.getStatus(flag);
                    if (progress != null) {
                        progress.incrementCompleted();
                    }

                    if (service.hasActiveDownloads(flag)) {
                        DownloadService.completeDownloads(service, flag);
                    } else {
                        DownloadService.notifyProgress(service, flag);
                    }
                }
                break;
            default:
                break;
        }
    }
}
