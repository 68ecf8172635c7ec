/*
 * Reports which parts of a multi-part upload the server already holds, in one of two roles chosen
 * by the constructor. From the public constructor, run() checks authorization, asks the shared
 * MediaCloudClient to list the upload for path, blocks on the future and passes the resulting Set
 * to the callback. From the package constructor, call() posts the access token to the per-upload
 * URL and turns the keys of the reply's parts object into a set of part numbers.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The {@link Runnable} implementation to retrieve a {@link Set} of
 * incomplete uploads for the specified path. As a {@link Callable} of {@link MediaCloudClient} it
 * lists the parts already uploaded under a per-upload URL and returns their part numbers as a set
 * of Integer.
 */
public final class ListUploadTask implements Runnable, Callable {

    final CloudManager manager;
    final String path;
    final ResultCallback callback;
    final MediaCloudClient owner;
    /**
     * The per-upload URL; set only by the package constructor, which leaves path null.
     */
    private final String folderPath;

    public ListUploadTask(CloudManager manager, String path,
            ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
        this.owner = null;
        this.folderPath = null;
    }

    ListUploadTask(MediaCloudClient owner, String segmentUrl) {
        this.manager = null;
        this.path = null;
        this.callback = null;
        this.owner = owner;
        this.folderPath = segmentUrl;
    }

    @Override
    public final Object call() throws Exception {
        return execute();
    }

    private Set execute() throws Exception {
        owner.awaitInit();

        ApiRequest req = ApiRequest.create(RequestMethod.POST, this.folderPath);
        req.addParam("accessToken", owner.accessToken);

        ApiResponse res = HttpExecutor.execute2(req);
        if (!res.success) {
            throw res.error;
        }

        Set set = new HashSet();
        // Only the keys of parts are read and their values are ignored; org.json's getJSONObject
        // throws when the reply has no parts object, which fails the call.
        JSONObject jobj = res.json.getJSONObject("parts");
        Iterator<String> itr = jobj.keys();
        while (itr.hasNext()) {
            try {
                // A key that is not an integer, such as "a1", is logged and skipped rather than
                // failing the whole list; "01" and "1" both become 1 and collapse in the set.
                int part = Integer.parseInt(itr.next());
                set.add(part);
            } catch (Exception e) {
                Log.e(MediaCloudClient.TAG, "Parse uploaded part number failed", e);
            }
        }

        return set;
    }

    @Override
    public final void run() {
        try {
            manager.ensureAuthorized();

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
