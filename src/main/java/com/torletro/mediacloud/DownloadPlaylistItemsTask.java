package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The {@link Runnable} implementation that downloads each file of playlist.
 */
final class DownloadPlaylistItemsTask implements Runnable {
    /**
     * Downloads every file of a playlist and reports the local paths through the callback.
     */
    final CloudManager manager;
    final ResultCallback callback;
    final MediaItem item;
    final boolean auto;

    DownloadPlaylistItemsTask(CloudManager manager, ResultCallback callback,
            MediaItem item, boolean auto) {
        this.manager = manager;
        this.callback = callback;
        this.item = item;
        this.auto = auto;
    }

    @Override
    public final void run() {
        try {
            DownloadManager downloadManager = DownloadManager.getInstance();
            List<String> paths = new ArrayList<String>();
            // The paths list is shared with the download callback and holds one entry per file
            // found in the cache.
            PlaylistDownloadCallback download = new PlaylistDownloadCallback(
                    this, downloadManager, paths);
            String mediaList[] = item.tags.getMediaList();

            if (mediaList != null && mediaList.length > 0) {
                // resultPaths is sized to the full media list, so slots for files missing from the
                // cache stay null.
                download.resultPaths = new String[mediaList.length];

                for (String path : mediaList) {
                    MediaItem file = manager.getCloudItemByPath(path);

                    // Files not in the cache are skipped without raising the pending count.
                    if (file != null) {
                        MediaItem parent = manager.getCloudItemByPath(
                                MediaPaths.getParentDirectory(
                                        file.getString("path")));
                        File localFile = MediaPaths.getLocalFile(file, parent);
                        paths.add(localFile.getPath());
                        // The pending count is raised before the download starts so the completion
                        // check cannot reach zero early.
                        download.pendingCount.incrementAndGet();

                        // In auto mode an existing local file is reported as done after 500 ms on
                        // its own timer thread instead of being downloaded again.
                        if (auto && localFile.exists()) {
                            // Report the existing file shortly instead of downloading it again.
                            Timer timer = new Timer(
                                    "CloudManager downloadMediaItemsInPlaylist");
                            timer.schedule(
                                    new SkipDownloadTask(this, download, file, localFile),
                                    500L);
                            continue;
                        }

                        DownloadMode mode = DownloadMode.MANUAL;
                        if (auto) {
                            mode = DownloadMode.AUTO;
                        }
                        Log.v(CloudManager.logTag,
                            "Download playlist item, path: " + localFile.getPath());

                        downloadManager.downloadMediaCloudFile(file, localFile, mode,
                                                               null, download);
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(CloudManager.logTag,
                  "downloadMediaItemsInPlaylist failed", ex);
            callback.fail(CloudException.toCloudException(ex));
        }
    }
}
