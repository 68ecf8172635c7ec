/*
 * Fetches one page of changes between two revisions through the shared MediaCloudClient, blocking
 * on its future, and hands the ItemList to the callback. Failures are caught inside: they are
 * logged, converted with toCloudException and sent to fail. The method returns null, so the
 * executor's Future carries no result and callers learn the outcome only through the callback.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} implementation to request a page of media metadata
 * changes from the cloud server.
 */
final class PartialChangesTask implements Callable {
    final CloudManager manager;
    final int startRevision;
    final int latestRevision;
    final int page;
    final ResultCallback callback;

    PartialChangesTask(CloudManager manager,
            int startRevision, int latestRevision,
            int page, ResultCallback callback) {
        this.manager = manager;
        this.startRevision = startRevision;
        this.latestRevision = latestRevision;
        this.page = page;
        this.callback = callback;
    }

    @Override
    public final Object call() {
        return fetch();
    }

    private Void fetch() {
        try {
            ItemList result = (ItemList) MediaCloudClient.initialize(manager.appContext)
                    .changes(startRevision, latestRevision, page).get();
            callback.succeed(result);

        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "getPartialChanges failed: "
                    + ex.getMessage());
            callback.fail(CloudException.toCloudException(ex));
        }
        return null;
    }
}
