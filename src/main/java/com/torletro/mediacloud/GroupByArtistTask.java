/*
 * Reads one page of up to 30 artist groups from the local cache, then sets each group's child
 * count from a per-artist query, after ensuring a user id and waiting for any running sync. The
 * completed list goes to the callback; errors are logged and converted before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MetadataList;


/**
 * The {@link Runnable} implementation to retrieve a grouping of changes by
 * artist.
 */
public final class GroupByArtistTask implements Runnable {
    final CloudManager manager;
    final int limit;
    final int offset;
    final ResultCallback callback;

    public GroupByArtistTask(CloudManager manager, int offset,
            ResultCallback callback) {
        this.manager = manager;
        limit = 30;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureUserId();

            manager.waitForSyncTask();

            MetadataList result = ChangeStore.groupByArtist(
                    manager.database.database,
                    manager.signedInUserId,
                    limit, offset);

            for (MediaMetadata group : result.items) {
                // Only the count is used: the three items fetched are discarded and the result's
                // totalSize becomes the child count. This adds one query per group, up to 30 for
                // each page.
                ItemList changes = manager.database.queryChangesPage(
                    manager.signedInUserId, group.getString("artist"), 3, 0);

                group.setChildCount(changes.getInt("totalSize"));
            }
            callback.succeed(result);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "groupByArtist failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
