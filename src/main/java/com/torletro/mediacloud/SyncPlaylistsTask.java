/*
 * Loads the playlists of one type with their thumbnails through the manager, passing true where
 * PlaylistsTask passes false, and reports the ItemList. It neither ensures a user id nor waits for
 * a running sync, so it reads the cache as it stands; errors are logged and converted before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.PlaylistType;

/**
 * The {@link Runnable} implementation to retrieve the synced playlists.
 */
public final class SyncPlaylistsTask implements Runnable {
    final CloudManager manager;
    final PlaylistType playlistType;
    final ResultCallback callback;

    public SyncPlaylistsTask(CloudManager manager, PlaylistType playlistType,
            ResultCallback callback) {
        this.manager = manager;
        this.playlistType = playlistType;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            ItemList result = manager.loadPlaylistWithThumbnails(
                    manager.signedInUserId, playlistType, true);
            callback.succeed(result);
        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getSyncPlaylists failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
