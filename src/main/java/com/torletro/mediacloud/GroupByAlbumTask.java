/*
 * Reads one page of up to 30 album groups of the signed-in user's media from the local cache via
 * ChangeStore.groupByAlbum, after ensuring a user id and waiting for any running sync. The list
 * goes to the callback; errors are logged and converted before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.model.MetadataList;

/**
 * The {@link Runnable} implementation to retrieve a grouping of media items by
 * album.
 */
public final class GroupByAlbumTask implements Runnable {
    final CloudManager manager;
    final int limit;
    final int offset;
    final ResultCallback callback;

    public GroupByAlbumTask(CloudManager manager, int offset,
            ResultCallback callback) {
        this.manager = manager;
        // The limit is fixed at 30; only offset comes from the caller.
        limit = 30;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureUserId();

            manager.waitForSyncTask();

            MetadataList result = ChangeStore.groupByAlbum(
                    manager.database.database,
                    manager.signedInUserId,
                    limit, offset);
            callback.succeed(result);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "groupByAlbum failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
