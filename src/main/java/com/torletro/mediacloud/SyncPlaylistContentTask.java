/*
 * Reads the content of one playlist for the signed-in user through the manager and passes the
 * ItemList to the callback. Unlike PlaylistContentTask it does not wait for a running sync, so it
 * can answer while one is in progress; errors are logged and converted before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;

/**
 * The {@link Runnable} implementation to report the content of the
 * selected playlist.
 */
public final class SyncPlaylistContentTask implements Runnable {
    final CloudManager manager;
    final String path;
    final ResultCallback callback;

    public SyncPlaylistContentTask(CloudManager manager, String path,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            ItemList result = manager.getPlaylistContent(
                    manager.signedInUserId, path);
            callback.succeed(result);
        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getSyncPlaylistContent failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
