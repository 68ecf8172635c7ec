/*
 * Finishes a multi-part upload in one of two roles, chosen by the constructor. From the public
 * constructor, run() checks authorization, asks the shared MediaCloudClient to complete the upload
 * for path and uploadId, blocks for the resulting MediaItem, records it in the local database as
 * an UPDATE change and reports true. From the package constructor, call() posts the access token
 * and the part count to the per-upload URL and wraps the reply JSON in a MediaItem, or throws the
 * response error.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * The {@link Runnable} implementation to finish an upload with the
 * uploadId and file path. As a {@link Callable} of {@link MediaCloudClient} it asks the server to
 * finish an upload at its per-upload URL; totalParts must match what the server holds, or an upload
 * error comes back.
 */
public final class CompleteUploadTask implements Runnable, Callable {

    final CloudManager manager;
    final String path;
    /**
     * Only used by run(); the package constructor sets it to 0.
     */
    final int uploadId;
    final ResultCallback callback;
    final MediaCloudClient owner;
    /**
     * Set only through the package constructor; the public one leaves it 0.
     */
    private final int totalParts;

    public CompleteUploadTask(CloudManager manager, String path, int uploadId,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.uploadId = uploadId;
        this.callback = callback;
        this.owner = null;
        this.totalParts = 0;
    }

    CompleteUploadTask(MediaCloudClient owner, String segmentUrl, int totalPartAmount) {
        this.manager = null;
        this.uploadId = 0;
        this.callback = null;
        this.owner = owner;
        this.path = segmentUrl;
        this.totalParts = totalPartAmount;
    }

    @Override
    public final Object call() throws Exception {
        owner.awaitInit();

        ApiRequest req = ApiRequest.create(RequestMethod.POST, this.path);
        req.addParam("accessToken", owner.accessToken);
        // Sent on every call, including when the value is 0.
        req.addIntParam("totalPartAmount", this.totalParts);

        ApiResponse res = HttpExecutor.execute2(req);
        if (!res.success) {
            throw res.error;
        }

        return new MediaItem(res.json);
    }

    @Override
    public final void run() {
        try {
            manager.ensureAuthorized();

            // get() blocks; a response error thrown by call() arrives wrapped and is converted by
            // toCloudException in the catch.
            MediaItem item = (MediaItem) MediaCloudClient
                    .initialize(manager.appContext)
                    .completeUpload(path, uploadId).get();

            // Recorded as an UPDATE change under the signed-in user, so the local database holds
            // the finished file.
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
