/*
 * Looks up media metadata in one of two roles chosen by the constructor. From the manager
 * constructor, run() can wait for a running sync, then reads the path's item through the manager
 * and reports it, or fails with PATH_NOT_EXISTED when none is found. From the client constructor,
 * call() posts the access token and one path parameter for each requested path to the metadata
 * endpoint and wraps the reply in an ItemList, or throws the response error.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * The {@link Runnable} implementation to retrieve the media metadata cache
 * for the specified path. As a {@link Callable} of {@link MediaCloudClient} it fetches metadata for
 * several paths in one request; revision is fixed at 0, so the revision parameter is never sent.
 */
final class MetadataTask implements Runnable, Callable {
    final CloudManager manager;
    /**
     * When false, run() reads the item even while a sync is running.
     */
    final boolean waitForSync;
    final String path;
    final ResultCallback callback;
    final MediaCloudClient owner;
    private final String[] paths;
    private final int revision;

    MetadataTask(CloudManager manager, boolean waitForSync,
            String path, ResultCallback callback) {
        this.manager = manager;
        this.waitForSync = waitForSync;
        this.path = path;
        this.callback = callback;
        this.owner = null;
        this.paths = null;
        this.revision = 0;
    }

    MetadataTask(MediaCloudClient owner, String[] paths) {
        this.manager = null;
        this.waitForSync = false;
        this.path = null;
        this.callback = null;
        this.owner = owner;
        this.paths = paths;
        this.revision = 0;
    }

    @Override
    public final Object call() throws Exception {
        owner.awaitInit();

        ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.METADATA.serverName);
        req.addParam("accessToken", owner.accessToken);

        // A null or empty array sends no path parameter at all; otherwise each path is a repeated
        // "path" parameter, so two paths give two entries.
        if (paths != null && paths.length > 0) {
            for (int i = 0; i < paths.length; i++) {
                req.addParam("path", paths[i]);
            }
        }

        if (revision > 0) {
            req.addIntParam("revision", revision);
        }

        ApiResponse res = HttpExecutor.execute2(req);
        if (!res.success) {
            throw res.error;
        }

        return new ItemList(res.json);
    }

    @Override
    public final void run() {
        try {
            if (waitForSync)
                manager.waitForSyncTask();

            // A null result becomes a PATH_NOT_EXISTED failure that names the path, for example
            // "Path [/a.mp3] doesn't exist".
            MediaItem gsItem = manager.getCloudItemByPath(path);
            if (gsItem == null)
                callback.fail(new CloudException(CloudError.PATH_NOT_EXISTED,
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
