package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.MediaItem;

/**
 * The {@link Runnable} implementation to retrieve the media metadata cache
 * for the specified path.
 */
final class MetadataTask implements Runnable {
    /**
     * Reports the cached metadata of a path, optionally after the running sync.
     */
    final CloudManager manager;
    final boolean waitForSync;
    final String path;
    final ResultCallback callback;

    MetadataTask(CloudManager manager, boolean waitForSync,
            String path, ResultCallback callback) {
        this.manager = manager;
        this.waitForSync = waitForSync;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            if (waitForSync)
                manager.waitForSyncTask();

            MediaItem gsItem = manager.getCloudItemByPath(path);
            // A path missing from the cache is reported as PATH_NOT_EXISTED and not as a null
            // success.
            if (gsItem == null)
                callback.fail(new CloudException(ErrorType.PATH_NOT_EXISTED,
                        "Path [" + path + "] doesn't exist"));
            else
                callback.succeed(gsItem);

        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "getMetadata failed: "
                    + ex.getMessage());
            callback.fail(CloudException.toCloudException(ex));
        }
    }
}
