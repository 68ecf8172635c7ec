/*
 * After ensuring a user id and waiting for any running sync, loads the playlists of one type with
 * their thumbnails through the manager and passes them to the callback; errors are logged and
 * converted before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.PlaylistType;

/**
 * The {@link Runnable} implementation to retrieve the playlists of the
 * given {@link PlaylistType} from the local cache.
 */
public final class PlaylistsTask implements Runnable {
    final CloudManager manager;
    final PlaylistType playlistType;
    final ResultCallback callback;

    public PlaylistsTask(CloudManager manager, PlaylistType playlistType,
                  ResultCallback callback) {
        this.manager = manager;
        this.playlistType = playlistType;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureUserId();

            manager.waitForSyncTask();

            // The false flag separates this from SyncPlaylistsTask, which passes true and skips
            // both waits.
            ItemList result = manager.loadPlaylistWithThumbnails(
                    manager.signedInUserId, playlistType, false);
            callback.succeed(result);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getPlaylists failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
