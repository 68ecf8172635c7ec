/*
 * Waits for any running sync, then reads the content of one playlist for the signed-in user
 * through the manager and passes the ItemList to the callback; errors are logged and converted
 * before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;

/**
 * The {@link Runnable} implementation to report the content of a
 * playlist after the running sync has finished.
 */
public final class PlaylistContentTask implements Runnable {
    final CloudManager manager;
    final String path;
    final ResultCallback callback;

    public PlaylistContentTask(CloudManager manager, String path,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // Unlike most list tasks here, no ensureUserId runs first, so the query uses whatever
            // signedInUserId holds, which is -1 after sign-out.
            manager.waitForSyncTask();

            ItemList result = manager.getPlaylistContent(
                    manager.signedInUserId, path);
            callback.succeed(result);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getPlaylistContent failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
