/*
 * After ensuring a user id and waiting for any running sync, reads one page of up to 30 songs of
 * the signed-in user from the local cache via ChangeStore.getSongs and passes the ItemList to the
 * callback; errors are logged and converted before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.model.ItemList;

/**
 * The {@link Runnable} implementation which queries the songs from the
 * local media cache.
 */
final class SongsTask implements Runnable {
    final CloudManager manager;
    final int limit;
    final int offset;
    final ResultCallback callback;

    SongsTask(CloudManager manager, int offset,
              ResultCallback callback) {
        this.manager = manager;
        this.limit = 30;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureUserId();

            manager.waitForSyncTask();

            ItemList result = ChangeStore.getSongs(
                    manager.database.database,
                    manager.signedInUserId,
                    limit, offset);
            callback.succeed(result);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getSongs failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
