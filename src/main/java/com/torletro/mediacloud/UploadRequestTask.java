/*
 * Starts a multi-part upload in one of two roles chosen by the constructor. From the public
 * constructor it acts as a callback step: when the preceding step succeeds, onSuccess ensures the
 * upload folder, asks the shared MediaCloudClient for an upload request with the same fields,
 * blocks on the future and passes the SimpleJsonModel on. An error from the preceding step is
 * forwarded as it is. From the package constructor, call() posts the token, path, modified time,
 * media type, tags, part count and size to the upload endpoint.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.SimpleJsonModel;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * The {@link ResultCallback} used internally by {@link CloudManager}
 * which, once the preceding step succeeds, ensures the upload folder and
 * requests the upload information. As a {@link Callable} of {@link MediaCloudClient} it starts an
 * upload and returns the server's reply as a plain JSON model; mediaType must not be null, because
 * its value is read without a check.
 */
public final class UploadRequestTask extends ResultCallback implements Callable {
    final CloudManager manager;
    final String path;
    final long size;
    final MediaType mediaType;
    final MediaMetadata metadata;
    final int chunkCount;
    final long modifiedMillis;
    final ResultCallback callback;
    final MediaCloudClient owner;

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
        this.owner = null;
    }

    /**
     * The parameter order differs from the public constructor: clientModified comes before
     * mediaType and size comes last, matching the getUploadRequest call in onSuccess.
     */
    UploadRequestTask(MediaCloudClient owner, String path, long clientModified, MediaType mediaType, MediaMetadata tags,
            int totalPartAmount, long size) {
        this.manager = null;
        this.callback = null;
        this.owner = owner;
        this.path = path;
        this.modifiedMillis = clientModified;
        this.mediaType = mediaType;
        this.metadata = tags;
        this.chunkCount = totalPartAmount;
        this.size = size;
    }

    @Override
    public final Object call() throws Exception {
        owner.awaitInit();

        ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.UPLOAD_FILE.serverName);
        req.addParam("accessToken", owner.accessToken);
        req.addParam("path", path);
        // Milliseconds become whole seconds by integer division, so 1500999 ms is sent as 1500.
        req.addLongParam("clientModified", modifiedMillis / 1000); // UTC
        req.addParam("mediaType", mediaType.value);

        // Without metadata an empty JSON object is sent, so the tags parameter is always present.
        if (metadata != null) {
            req.addParam("tags", metadata.json.toString());
        } else {
            req.addParam("tags", "{}");
        }

        req.addIntParam("totalPartAmount", chunkCount);
        // A size of 0 or below leaves the parameter out.
        if (size > 0) {
            req.addLongParam("size", size);
        }

        ApiResponse res = HttpExecutor.execute2(req);
        if (!res.success) {
            throw res.error;
        }

        return new SimpleJsonModel(res.json);
    }

    @Override
    public final void onSuccess(Object result) {
        try {
            // The folder is ensured before the upload is requested; if that step throws, no
            // request is sent and the error goes to fail.
            manager.ensureUploadFolder(path);
            SimpleJsonModel requests = (SimpleJsonModel) MediaCloudClient
                    .initialize(manager.appContext)
                    .getUploadRequest(path, modifiedMillis, mediaType, metadata,
                                      chunkCount, size).get();
            callback.succeed(requests);
        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "getUploadRequest failed: " + ex.getMessage());
            callback.fail(CloudException.toCloudException(ex));
        }
    }

    @Override
    public final void onError(Object error) {
        // The cast assumes the preceding step failed with a CloudException; any other error type
        // throws ClassCastException here.
        callback.fail((CloudException) error);
    }
}
