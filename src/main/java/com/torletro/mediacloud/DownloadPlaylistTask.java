package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.mediacloud.model.MediaItem;

/**
 * The {@link Runnable} implementation of downloading playlist. This task
 * downloads the items of the playlist and then creates a local playlist
 * from them.
 */
final class DownloadPlaylistTask implements Runnable {
    /**
     * Downloads a playlist's items and then creates a local playlist from them.
     */
    final CloudManager manager;
    final String path;

    DownloadPlaylistTask(CloudManager manager, String path) {
        this.manager = manager;
        this.path = path;
    }

    @Override
    public final void run() {
        try {
            MediaItem folder = manager.getCloudItemByPath(path);

            // False requests a manual download, and existing local files are downloaded again.
            manager.downloadPlaylistItems(folder, false,
                    new PlaylistCreationCallback(this, folder));

        } catch (Exception e) {
            Log.e(CloudManager.logTag,
                  "downloadPlaylist failed: " + e.getMessage());
        }
    }
}
