package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.MediaItem;

/**
 * The {@link Runnable} implementation to finish an upload with the
 * uploadId and file path.
 */
public final class CompleteUploadTask implements Runnable {

    /**
     * Finishes an upload and records the resulting item in the cache.
     */
    final CloudManager manager;
    final String path;
    final int uploadId;
    final ResultCallback callback;

    public CompleteUploadTask(CloudManager manager, String path, int uploadId,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.uploadId = uploadId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureAuthorized();

            // Blocks for the server's answer to the completed upload.
            MediaItem item = (MediaItem) MediaCloudClient
                    .initialize(manager.appContext)
                    .completeUpload(path, uploadId).get();

            // The item is stored as an UPDATE change so the cache shows the new file without
            // waiting for a sync.
            item.setAction(ActionType.UPDATE);
            manager.database.addChange(manager.signedInUserId, item);

            callback.succeed(true);

        } catch (Exception ex) {
            Log.e(CloudManager.logTag,
                    "completeUpload failed: " + ex.getMessage());
            callback.fail(CloudException.toCloudException(ex));
        }
    }
}
