/*
 * After checking authorization, asks the manager to resolve the download URL for a path and passes
 * the result to the callback; any failure is logged and converted with toCloudException before
 * fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;

/**
 * The {@link Runnable} implementation to retrieve the download URL
 * for the specified path.
 */
final class DownloadUrlTask implements Runnable {
    final CloudManager manager;
    final ResultCallback callback;
    final String path;

    DownloadUrlTask(CloudManager manager, ResultCallback callback, String path) {
        this.manager = manager;
        this.callback = callback;
        this.path = path;
    }

    @Override
    public final void run() {
        try {
            // Unlike the cache queries in this package, this task does not wait for a running
            // sync.
            manager.ensureAuthorized();

            callback.succeed(manager.resolveDownloadUrl(path));

        } catch (Exception ex) {
            Log.e(CloudManager.logTag,
                  "getDownloadUrl failed: "
                  + ex.getMessage());
            callback.fail(CloudException.toCloudException(ex));
        }
    }
}
