/*
 * Gathers the results of one playlist's file downloads. Each success records the downloaded URL at
 * the index of every matching entry in paths, and each success or error counts pendingCount down.
 * The last result releases the downloader and reports resultPaths, or fail when any download
 * failed.
 */
package com.torletro.mediacloud;

import com.torletro.callback.CloudFileListener;
import com.torletro.spark.download.DownloadItem;
import com.torletro.spark.download.DownloadManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@link CloudFileListener} implementation processed by {@link CloudManager}
 * to keep track of download results and trigger the release of resources.
 */
final class PlaylistDownloadCallback extends CloudFileListener {
    final DownloadPlaylistItemsTask owner;
    final DownloadManager downloader;
    final List paths;
    /**
     * Filled by index: entry j holds the j-th path once that file succeeds and stays null
     * otherwise. The owner must size it to paths before any result arrives.
     */
    String[] resultPaths;
    /**
     * Set by the owner to the number of downloads started, before the first result, or the count
     * could reach zero early.
     */
    AtomicInteger pendingCount = new AtomicInteger(0);
    private AtomicInteger failedCount = new AtomicInteger(0);

    PlaylistDownloadCallback(DownloadPlaylistItemsTask owner,
                             DownloadManager downloader,
                             List paths) {
        this.owner = owner;
        this.downloader = downloader;
        this.paths = paths;
    }

    @Override
    public final void onProgress(Object progress) {}

    @Override
    public final void onSuccess(Object result) {
        String url = ((DownloadItem) result).url;

        // Compared with equals against every entry, so a URL listed twice fills both slots.
        for (int j = 0; j < paths.size(); j++) {
            if (((String) paths.get(j)).equals(url))
                resultPaths[j] = url;
        }

        finishIfDone();
    }

    @Override
    public final void onError(Object error) {
        failedCount.incrementAndGet();
        finishIfDone();
    }

    private void finishIfDone() {
        // Only the call that brings the count to zero finishes the batch, so release and the final
        // report happen once.
        if (pendingCount.decrementAndGet() == 0) {
            downloader.release();

            if (owner.callback != null) {
                if (failedCount.get() > 0) {
                    owner.callback.fail(null);
                } else {
                    owner.callback.succeed(resultPaths);
                }
            }
        }
    }
}
