/*
 * Reports a playlist item as done without downloading it, because its file is already on disk.
 * When the timer fires, it builds a DownloadItem from the item's URL, the local file path, status
 * 102, an explanatory message and the file's current length. It passes that item to the playlist
 * callback as a success, so the file counts toward the batch like a real download.
 */
package com.torletro.mediacloud;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.spark.download.DownloadItem;

import java.io.File;
import java.util.TimerTask;

/**
 * The {@link TimerTask} implementation used to skip downloading existing
 * files during playlist downloads.
 */
final class SkipDownloadTask extends TimerTask {
    final DownloadPlaylistItemsTask owner;
    final PlaylistDownloadCallback callback;
    final MediaItem item;
    final File file;

    SkipDownloadTask(DownloadPlaylistItemsTask owner,
                     PlaylistDownloadCallback callback,
                     MediaItem item,
                     File file) {
        this.owner = owner;
        this.callback = callback;
        this.item = item;
        this.file = file;
    }

    @Override
    public final void run() {
        int statusCode = 102;
        String details = "Skip download because file exists in local.";
        String url = item.getUrl();
        long totalSize = file.length();
        DownloadItem downloadItem = new DownloadItem(
                url, file.getPath(), statusCode, details, totalSize);

        callback.succeed(downloadItem);
    }
}
