package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;

/**
 * The {@link Runnable} implementation to stop an upload of the
 * given file path.
 */
public final class AbortUploadTask implements Runnable {

    /**
     * Aborts an unfinished upload of a path.
     */
    final CloudManager manager;
    final String path;
    final ResultCallback callback;

    public AbortUploadTask(CloudManager manager, String path, ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureAuthorized();

            Boolean result = (Boolean) MediaCloudClient
                    .initialize(manager.appContext)
                    .abortUpload(path)
                    .get();

            // Unlike the failure branch, this line does not check the callback for null.
            callback.succeed(result);
        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "abortUrl failed: " + ex.getMessage());
            if (callback != null)
                callback.fail(CloudException.toCloudException(ex));
        }
    }
}
