/*
 * Lists the date groups of a directory from the local cache, fifteen at a time, and fills in each
 * group's size and cover. After ensureUserId and waitForSyncTask, it reads the groups with
 * ChangeStore.getDates, then asks the manager for the first three files of each date in DESC
 * order. The files' totalSize becomes the group's child count, and the first sample whose
 * thumbPath resolves to an item supplies the thumb path and orientation.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.util.MediaPaths;


/**
 * The {@link Runnable} implementation which retrieves a list of dates
 * the corresponding media files in a directory belong to.
 */
public final class DatesTask implements Runnable {
    final CloudManager manager;
    final String path;
    final int limit;
    final int offset;
    final ResultCallback callback;

    public DatesTask(CloudManager manager, String path, int offset,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        // The page size is fixed at 15; only offset comes from the caller and is passed to the
        // query unchanged.
        limit = 15;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureUserId();

            // Waiting for a running sync makes the query see the cache as that sync leaves it.
            manager.waitForSyncTask();

            String parentPath = MediaPaths.toDirectoryPath(path);
            MetadataList result = ChangeStore.getDates(
                    manager.database.database,
                    manager.signedInUserId,
                    parentPath, limit, offset);

            for (MediaMetadata group : result.items) {
                ItemList files = manager.getFilesForDate(
                        parentPath, group.getString("title"),
                        SortOrder.DESC, 3, 0);

                // totalSize counts every file of the date, not only the three samples fetched.
                group.setChildCount(files.getInt("totalSize"));

                for (MediaItem sample : files.items) {
                    String thumbPath = sample.tags.getString("thumbPath");
                    MediaItem thumbnail = manager.getCloudItemByPath(thumbPath);

                    // If none of the samples has a thumbnail item, the group's thumb path and
                    // orientation stay as getDates returned them.
                    if (thumbnail != null) {
                        group.setThumbPath(thumbnail.getString("path"));
                        group.setOrientation(sample.tags.getInt("orientation"));
                        // The orientation comes from the sample, not the thumbnail, and the break
                        // keeps the first match.
                        break;
                    }
                }
            }
            callback.succeed(result);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getDates failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
