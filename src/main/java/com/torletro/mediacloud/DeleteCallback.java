/*
 * Counts down the per-file deletions of one DeleteFilesTask batch. Each success or error
 * decrements pendingCount and reports how many have finished; when the count reaches 0 the
 * listener gets fail if any deletion failed, otherwise succeed. At that point the batch's worker
 * pool is shut down and the paused downloads and uploads are resumed.
 */
package com.torletro.mediacloud;

import com.torletro.callback.ResultCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@link ResultCallback} implementation used by {@link CloudManager} to
 * collect the results of the single deletions of a {@link DeleteFilesTask}.
 */
final class DeleteCallback extends ResultCallback {
    final DeleteFilesTask owner;
    final ExecutorService executor;
    /**
     * Set to the number of paths by DeleteFilesTask before any deletion is submitted.
     */
    AtomicInteger pendingCount = new AtomicInteger(0);
    private AtomicInteger failedCount = new AtomicInteger(0);

    int totalCount = 0;

    DeleteCallback(DeleteFilesTask owner, ExecutorService executor) {
        this.owner = owner;
        this.executor = executor;
    }

    @Override
    public final void onSuccess(Object result) {
        finishIfDone();
    }

    @Override
    public final void onError(Object error) {
        failedCount.incrementAndGet();
        finishIfDone();
    }

    private void finishIfDone() {
        int count = pendingCount.decrementAndGet();

        if (owner.listener != null) {
            // Progress is totalCount minus what remains; for example, with 5 paths and 2 still
            // pending it reports 3.
            owner.listener.reportProgress(totalCount - count);

            if (count == 0) {
                if (failedCount.get() > 0) {
                    owner.listener.fail(null);
                } else {
                    owner.listener.succeed(null);
                }
                // Every deletion has reported by now, so stopping the pool drops no pending
                // deletion.
                executor.shutdownNow();
                owner.downloadManager.resume(null);
                owner.uploadManager.resumeUploads(null);
            }
        }
    }
}
