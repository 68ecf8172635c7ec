/*
 * Dispatcher variant that, when a download completes, records the folder holding it for its album
 * and artist, before the media scan and listener callbacks.
 */
package com.torletro.spark.download;

import android.util.Log;

import com.torletro.callback.CloudFileListener;
import com.torletro.huf4android.App;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.wonton.MusicPreferences;

final class MusicPathUpdater extends DownloadCallbackDispatcher {
    final DownloadService service3;

    MusicPathUpdater(DownloadService service, CloudFileListener fileListener) {
        super(service, fileListener);
        this.service3 = service;
    }

    protected final void onTaskReady(DownloadTask task) {
        MediaItem mediaItem = task.getMediaInfo();
        if (mediaItem != null) {
            // Key is album title followed by artist, so tags Blue and Sky give BlueSky.
            String albumKey = mediaItem.tags.getString("albumTitle") + mediaItem.tags.getString("artist");
            String folderPath = MediaPaths.getParentDirectory(task.getFileName());
            DownloadManager manager = DownloadManager.getInstance();
            // The first folder recorded for a key wins; it is written both to the shared map and
            // to MusicPreferences.
            if (!DownloadManager.getMusicFolderPathMap2().containsKey(albumKey) && albumKey != null && folderPath != null) {
                Log.d(DownloadService.TAG, "updateDownloadPathMap, put mapping " + albumKey);
                DownloadManager.getMusicFolderPathMap2().put(albumKey, folderPath);
                MusicPreferences.getInstance(App.getAppContext()).setMusicFolderPath(albumKey, folderPath);
            }

            // Releases the manager obtained above even when no mapping was added.
            manager.release();
        }
    }
}
