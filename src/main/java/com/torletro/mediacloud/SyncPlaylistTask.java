package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.SyncState;

/**
 * The {@link Runnable} implementation that stores the new sync state of a
 * playlist. If the playlist state is SYNCING, this task will proceed to
 * download the playlist.
 */
final class SyncPlaylistTask implements Runnable {
    /**
     * Stores a playlist's new sync state and, for SYNCING, downloads its items.
     */
    final CloudManager manager;
    final String path;
    final SyncState syncState;

    SyncPlaylistTask(CloudManager manager, String path,
                     SyncState syncState) {
        this.manager = manager;
        this.path = path;
        this.syncState = syncState;
    }

    @Override
    public final void run() {
        try {
            manager.ensureAuthorized();
            manager.waitForSyncTask();

            // A path missing from the cache throws here and the task only logs the failure.
            MediaItem folder = manager.getCloudItemByPath(path);
            folder.setSyncState(syncState);
            manager.database.updateChange(manager.signedInUserId, folder);

            // Only SYNCING starts an automatic download; other states are just stored.
            if (folder.getSyncState() == SyncState.SYNCING) {
                manager.downloadPlaylistItems(folder, true,
                        new SyncPlaylistCallback(this));
            }
        } catch (Exception e) {
            Log.e(CloudManager.logTag, "syncPlaylist failed: " + e.getMessage());
        }
    }
}
