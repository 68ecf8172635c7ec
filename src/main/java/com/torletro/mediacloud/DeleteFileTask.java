/*
 * Deletes one cloud file and then its thumbnail, keeping the local cache in step. The file's item
 * is looked up first, and a missing item fails with PATH_NOT_EXISTED. Each deletion goes through
 * the shared MediaCloudClient and blocks on its future. A server PATH_NOT_EXISTED counts as
 * already gone, so the item is still saved as a DELETE, removed from the changes table and a media
 * change is notified. Any other server error fails the callback and stops before the thumbnail is
 * touched.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.MediaItem;

import java.util.concurrent.ExecutionException;

/**
 * The {@link Runnable} implementation of deleting a single file and its
 * thumbnail from the cloud server. The local cache is updated and a media
 * change is notified for each deleted item.
 */
final class DeleteFileTask implements Runnable {
    final CloudManager manager;
    final String path;
    final ResultCallback callback;

    DeleteFileTask(CloudManager manager, String path,
                   ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            MediaItem item = manager.getCloudItemByPath(path);

            if (item == null) {
                callback.fail(new CloudException(
                        CloudError.PATH_NOT_EXISTED, "Local path doesn't exist"));
            } else {
                // The local item is removed unless the server reported another error.
                boolean failed = false;
                try {
                    // get() blocks until the server deletion finishes; a failed call arrives as an
                    // ExecutionException whose cause is inspected below.
                    MediaCloudClient.initialize(manager.appContext)
                        .delete(item.getString("path")).get();

                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();

                    // Only a CloudException of type PATH_NOT_EXISTED is tolerated; a network
                    // error, or a CloudException of any other type, fails the callback.
                    if (!(cause instanceof CloudException) ||
                        ((CloudException) cause).errorType != CloudError.PATH_NOT_EXISTED) {
                        callback.fail(CloudException.toCloudException(ex));
                        failed = true;
                        // The finally block still runs after this return, which is why failed is
                        // set first: it keeps the local entry when the server refused the
                        // deletion.
                        return;
                    }
                } finally {
                    // Exceptions other than ExecutionException, such as an interrupted get, leave
                    // failed false, so the local entry is still removed before the outer catch
                    // reports the failure.
                    if (!failed && item != null) {
                        item.setAction(ActionType.DELETE);
                        manager.saveItem(item);
                        manager.database.removeChange(manager.userInfo.getInt("userId"),
                                                      item.getString("path"));
                        CloudManager.notifyMediaChanged();
                    }
                }

                // The thumbnail is found through the deleted item's thumbPath tag; when there is
                // no such item this step is skipped and the call still succeeds.
                MediaItem thumb = manager.getCloudItemByPath(
                        item.tags.getString("thumbPath"));

                if (thumb != null) {
                    boolean thumbFailed = false;
                    try {
                        MediaCloudClient.initialize(manager.appContext)
                            .delete(thumb.getString("path")).get();

                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();

                        if (!(cause instanceof CloudException) ||
                            ((CloudException) cause).errorType != CloudError.PATH_NOT_EXISTED) {
                            callback.fail(CloudException.toCloudException(ex));
                            thumbFailed = true;
                            // At this point the main file is already removed, both locally and on
                            // the server, yet the callback reports failure.
                            return;
                        }
                    } finally {
                        if (!thumbFailed && thumb != null) {
                            thumb.setAction(ActionType.DELETE);
                            manager.saveItem(thumb);
                            manager.database.removeChange(manager.userInfo.getInt("userId"),
                                                          thumb.getString("path"));
                            CloudManager.notifyMediaChanged();
                        }
                    }
                }

                callback.succeed(null);
            }
        } catch (Exception e) {
            Log.e(CloudManager.logTag, "deleteFile failed: " + path, e);
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
