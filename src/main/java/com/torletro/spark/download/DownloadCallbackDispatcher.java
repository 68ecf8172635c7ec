/*
 * Extends the status listener so each task outcome first updates the service's per-mode
 * bookkeeping and then reaches every registered CloudFileListener. A completed task is finished
 * off on the service executor: a subclass hook runs, media files are scanned, and listeners
 * receive a DownloadItem. Progress and error codes are relayed directly on the calling thread.
 * Codes other than 102, 103, -100 and -101 reach no listener.
 */
package com.torletro.spark.download;

import android.util.Log;

import com.torletro.callback.CloudFileListener;

import java.util.ArrayList;

class DownloadCallbackDispatcher extends DownloadStatusListener {
    final DownloadService service2;
    /**
     * Listeners in registration order; null entries are kept but skipped when dispatching.
     */
    ArrayList callbacks = new ArrayList();

    DownloadCallbackDispatcher(DownloadService service, CloudFileListener fileListener) {
        super(service, (byte) 0);
        this.service2 = service;
        this.callbacks.add(fileListener);
    }

    /**
     * Appends another listener rather than reporting anything, recreating the list if it was set
     * to null; duplicates are not filtered, so a listener added twice is called twice.
     */
    public final void onSuccess(CloudFileListener fileListener) {
        if (this.callbacks == null) {
            this.callbacks = new ArrayList();
        }

        this.callbacks.add(fileListener);
    }

    public final void onFailure(final DownloadTask task, final int code, final String message) {
        super.onFailure(task, code, message);
        // A network failure (-101) reaches listeners only once the task is cancelled or has used
        // three attempts; for example -101 on attempt 1 of an uncancelled task is silent here,
        // leaving any retry to the superclass.
        if (code != -101 || task.cancelled.get() || task.getAttemptCount() >= 3) {
            CloudFileListener callback;
            switch (code) {
                case 102:
                    // Completion work runs on the executor, so the caller returns before the hook,
                    // the media scan and the onComplete calls happen.
                    this.service2.executor.execute(new Runnable() {
                        public final void run() {
                            DownloadCallbackDispatcher.this.onTaskReady(task);
                            DownloadMediaType mediaType = task.getState();
                            switch (mediaType) {
                                case VIDEO:
                                    // fall through
                                case MUSIC:
                                    // fall through
                                case IMAGE:
                                    DownloadUtils.scanMediaFile(DownloadCallbackDispatcher.this.service2.getApplicationContext(), task.getFileName());
                                    break;
                                default:
                                    Log.w(DownloadService.TAG, "Need DownloadTaskHelper scan media file for type = " + mediaType + " ?");
                            }

                            for (int index = 0; index < DownloadCallbackDispatcher.this.callbacks.size(); ++index) {
                                CloudFileListener item = (CloudFileListener) DownloadCallbackDispatcher.this.callbacks.get(index);
                                if (item != null) {
                                    item.onComplete(new DownloadItem(task.getUrl(), task.getFileName(), code, message, task.getDownloadedBytes()));
                                }
                            }

                        }
                    });
                    break;
                case 103:
                    for (int index = 0; index < this.callbacks.size(); ++index) {
                        callback = (CloudFileListener) this.callbacks.get(index);
                        if (callback != null) {
                            callback.onProgress(task.getPercent());
                        }
                    }

                    return;
                // Both cancellation and a network failure that passed the check above report
                // onError with no exception.
                case -101:
                    // fall through
                case -100:
                    for (int index = 0; index < this.callbacks.size(); ++index) {
                        callback = (CloudFileListener) this.callbacks.get(index);
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }

                    return;
            }

        }
    }

    protected void onTaskReady(DownloadTask task) {
    }
}
