/*
 * Cancels an in-progress upload in one of two roles, chosen by the constructor. Built with a
 * CloudManager and a callback, run() checks authorization, asks the shared MediaCloudClient to
 * abort the path, blocks on the returned future and hands the Boolean to the callback. Built with
 * a MediaCloudClient and a per-upload URL, the object serves as the client's Callable, and call()
 * reads owner and its accessToken.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * The {@link Runnable} implementation to stop an upload of the
 * given file path. As a {@link Callable} of {@link MediaCloudClient} it cancels an upload at its
 * per-upload URL, returning true on success and throwing the response error otherwise.
 */
public final class AbortUploadTask implements Runnable, Callable {

    /**
     * Set only by the public constructor; the package constructor leaves it null.
     */
    final CloudManager manager;
    final String path;
    final ResultCallback callback;
    /**
     * Set only by the package constructor, and call() dereferences it, so call() works only on
     * objects built that way.
     */
    final MediaCloudClient owner;

    public AbortUploadTask(CloudManager manager, String path, ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
        this.owner = null;
    }

    /**
     * Here path holds the per-upload URL that call() posts to.
     */
    AbortUploadTask(MediaCloudClient owner, String segmentUrl) {
        this.manager = null;
        this.callback = null;
        this.owner = owner;
        this.path = segmentUrl;
    }

    @Override
    public final Object call() throws Exception {
        // Runs before accessToken is read, so the client's initialization step comes first.
        owner.awaitInit();

        ApiRequest req = ApiRequest.create(RequestMethod.POST, this.path);
        req.addParam("accessToken", owner.accessToken);

        ApiResponse res = HttpExecutor.execute2(req);
        if (!res.success) {
            throw res.error;
        }

        return true;
    }

    @Override
    public final void run() {
        try {
            // Authorization is checked before the client is touched; a failure here goes straight
            // to the catch.
            manager.ensureAuthorized();

            // get() blocks this thread until the abort finishes; an error thrown by call() arrives
            // wrapped, and toCloudException converts it for the callback.
            Boolean result = (Boolean) MediaCloudClient
                    .initialize(manager.appContext)
                    .abortUpload(path)
                    .get();

            callback.succeed(result);
        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "abortUrl failed: " + ex.getMessage());
            if (callback != null)
                callback.fail(CloudException.toCloudException(ex));
        }
    }
}
