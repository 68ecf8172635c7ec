package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;

import java.util.Set;

/**
 * The {@link Runnable} implementation to retrieve a {@link Set} of
 * incomplete uploads for the specified path.
 */
public final class ListUploadTask implements Runnable {

    /**
     * Lists the unfinished uploads of a path.
     */
    final CloudManager manager;
    final String path;
    final ResultCallback callback;

    public ListUploadTask(CloudManager manager, String path,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureAuthorized();

            // Blocks until the server answers; the result is cast to a Set.
            Set details = (Set) MediaCloudClient
                    .initialize(manager.appContext)
                    .listUpload(path).get();

            callback.succeed(details);

        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "listUpload failed: " + ex.getMessage());
            callback.fail(CloudException.toCloudException(ex));
        }
    }
}
