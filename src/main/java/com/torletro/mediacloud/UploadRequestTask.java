package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.SimpleJsonModel;

/**
 * The {@link ResultCallback} used internally by {@link CloudManager}
 * which, once the preceding step succeeds, ensures the upload folder and
 * requests the upload information.
 */
public final class UploadRequestTask extends ResultCallback {
    /**
     * Chained after a preceding step. It runs only once that step succeeds and then asks the
     * server for the upload information.
     */
    final CloudManager manager;
    final String path;
    final long size;
    final MediaType mediaType;
    final MediaMetadata metadata;
    final int chunkCount;
    final long modifiedMillis;
    final ResultCallback callback;

    public UploadRequestTask(CloudManager manager, String path, long size,
                      MediaType mediaType, MediaMetadata metadata, int chunkCount,
                      long modifiedMillis, ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.size = size;
        this.mediaType = mediaType;
        this.metadata = metadata;
        this.chunkCount = chunkCount;
        this.modifiedMillis = modifiedMillis;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        try {
            // The upload folder must exist before the request is made for a path inside it.
            manager.ensureUploadFolder(path);
            // get() blocks this thread until the server answers.
            SimpleJsonModel requests = (SimpleJsonModel) MediaCloudClient
                    .initialize(manager.appContext)
                    .getUploadRequest(path, size, mediaType, metadata,
                                      chunkCount, modifiedMillis).get();
            callback.succeed(requests);
        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "getUploadRequest failed: " + ex.getMessage());
            callback.fail(CloudException.toCloudException(ex));
        }
    }

    /**
     * The preceding step's error is passed on unchanged and is assumed to be a CloudException, so
     * any other type fails the cast.
     */
    @Override
    public final void onError(Object error) {
        callback.fail((CloudException) error);
    }
}
