/*
 * Lists up to 15 subfolders of a directory from the local cache and picks a cover and orientation
 * for each. After ensuring a user id and waiting for any running sync, it reads the folders with
 * ChangeStore.getFolders. When a folder's thumbnail item and that thumbnail's refPath source are
 * both found, the folder takes the source's orientation. Otherwise the folder's first two files in
 * DESC order are fetched, their total becomes the child count, and the first sample whose
 * thumbnail and source are both found sets the thumb path and orientation.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.util.MediaPaths;


/**
 * The {@link Runnable} implementation to retrieve the folders
 * of a directory.
 */
public final class FoldersTask implements Runnable {
    final CloudManager manager;
    final String path;
    final int limit;
    final int offset;
    final ResultCallback callback;

    public FoldersTask(CloudManager manager, String path, int offset,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        limit = 15;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureUserId();

            manager.waitForSyncTask();

            String parentPath = MediaPaths.toDirectoryPath(path);
            ItemList result = ChangeStore.getFolders(
                    manager.database.database,
                    manager.signedInUserId,
                    parentPath, limit, offset);

            for (MediaItem folder : result.items) {
                // use the orientation of the thumbnail's source item if both
                // are cached
                MediaItem gsThumb = manager.getCloudItemByPath(
                        folder.tags.getString("thumbPath"));
                MediaItem gsOrigin;
                if (gsThumb != null &&
                    ((gsOrigin = manager.getCloudItemByPath(gsThumb.tags.getString("refPath"))) != null)) {
                    folder.tags.setOrientation(gsOrigin.tags.getInt("orientation"));
                } else { // otherwise take the thumbnail from the folder's first files
                    // Each folder on this branch costs one page query plus up to four item
                    // lookups.
                    ItemList files = manager.getPlaylistPage(
                            folder.getString("path"),
                            SortOrder.DESC, 2, 0);

                    // The child count is set only on this branch; folders that take the first
                    // branch keep whatever count getFolders gave them.
                    folder.tags.setChildCount(files.getInt("totalSize"));

                    for (MediaItem sample : files.items) {
                        MediaItem thumb = manager.getCloudItemByPath(
                                sample.tags.getString("thumbPath"));

                        if (thumb != null) {
                            MediaItem origin = manager.getCloudItemByPath(
                                    thumb.tags.getString("refPath"));
                            // A thumbnail without a source item is skipped, so a cover is never
                            // set without its orientation.
                            if (origin != null) {
                                folder.tags.setThumbPath(thumb.getString("path"));
                                folder.tags.setOrientation(origin.tags.getInt("orientation"));
                                break;
                            }
                        }
                    }
                }
            }
            callback.succeed(result);
        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "getFolders failed: " + ex.getMessage());
            callback.fail(CloudException.toCloudException(ex));
        }
    }
}
