/*
 * Reads one page of up to 30 files of a given date under a directory, in the caller's sort order,
 * after ensuring a user id and waiting for any running sync. The ItemList goes to the callback;
 * any failure is logged and converted before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;

/**
 * The {@link Runnable} implementation which retrieves the
 * corresponding media files belong to some date in a directory.
 */
public final class FilesForDateTask implements Runnable {
    final CloudManager manager;
    final String path;
    final String title;
    final SortOrder sortOrder;
    final int limit;
    final int offset;
    final ResultCallback callback;

    public FilesForDateTask(CloudManager manager,
            String path, String title, SortOrder sortOrder, int offset,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.title = title;
        this.sortOrder = sortOrder;
        // The limit is fixed at 30 per page; offset comes from the caller and is passed through
        // unchanged.
        limit = 30;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureUserId();

            manager.waitForSyncTask();

            ItemList result = manager.getFilesForDate(path, title,
                    sortOrder, limit, offset);
            callback.succeed(result);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getFilesForDate failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
