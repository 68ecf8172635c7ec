package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.CloudFileListener;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.upload.UploadManager;
import com.torletro.spark.browse2.PriorityThreadFactory;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The {@link Runnable} implementation to delete a collection of files or
 * directories. Each path is deleted on a worker thread and the result is
 * collected by a {@link DeleteCallback}.
 */
public final class DeleteFilesTask implements Runnable {
    /**
     * Deletes many paths in parallel and reports progress and the overall result to the listener.
     */
    final CloudManager manager;
    final CloudFileListener listener;
    final DownloadManager downloadManager;
    final UploadManager uploadManager;
    final Collection paths;

    public DeleteFilesTask(CloudManager manager, CloudFileListener listener,
                           DownloadManager downloadManager,
                           UploadManager uploadManager,
                           Collection paths) {
        this.manager = manager;
        this.listener = listener;
        this.downloadManager = downloadManager;
        this.uploadManager = uploadManager;
        this.paths = paths;
    }

    @Override
    public final void run() {
        try {
            manager.ensureAuthorized();
            // An empty collection has nothing to delete, so it reports success at once.
            if (paths.isEmpty()) {
                listener.succeed(null);
                return;
            }

            // Up to 20 deletions run at once on this pool, which DeleteCallback shuts down after
            // the last result.
            ExecutorService pool = Executors.newFixedThreadPool(
                20,
                new PriorityThreadFactory("CLM-delete-thread-pool"));

            DeleteCallback callback = new DeleteCallback(this, pool);
            // Downloads are paused while deleting; DeleteCallback reverses these two calls
            // afterwards.
            downloadManager.pause(null);
            uploadManager.pauseUploads(null);
            int pending = paths.size();

            // Both counts are set before any deletion is submitted, so an early result cannot
            // finish the batch.
            callback.pendingCount.set(pending);
            callback.totalCount = pending;

            for (Object object : paths) {
                String path = (String) object;
                manager.deleteCloudFile(pool, path, callback);
            }
        } catch (Exception e) {
            Log.e(CloudManager.logTag, "deleteFiles failed", e);
            listener.fail(null);
        }
    }
}
