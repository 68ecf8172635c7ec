/*
 * Reads one page of a directory's files through the manager, after ensuring a user id and waiting
 * for any running sync, and hands the ItemList to the callback; failures are logged and converted
 * before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;

/**
 * The {@link Runnable} implementation to retrieve the files of a
 * directory; photo paths are sorted in descending order.
 */
public final class FilesTask implements Runnable {
    final CloudManager manager;
    final String path;
    final int limit;
    final int offset;
    final ResultCallback callback;

    public FilesTask(CloudManager manager, String path, int limit, int offset,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.limit = limit;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureUserId();

            manager.waitForSyncTask();

            SortOrder order = SortOrder.ASC;
            // indexOf returning 0 means the path starts with the prefix: "/PDVD/Photo/Trip/" sorts
            // DESC, while "/x/PDVD/Photo/" or "/PDVD/Photo" without the trailing slash stays ASC,
            // and the match is case-sensitive.
            if (path.indexOf("/PDVD/Photo/") == 0) {
                order = SortOrder.DESC;
            }

            // limit and offset come from the caller unchanged.
            ItemList result = manager.getPlaylistPage(path, order, limit, offset);
            callback.succeed(result);

        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "getFiles failed: "
                    + ex.getMessage());
            callback.fail(CloudException.toCloudException(ex));
        }
    }
}
