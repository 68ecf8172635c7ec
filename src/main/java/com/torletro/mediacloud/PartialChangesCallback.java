package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;

/**
 * The {@link ResultCallback} implementation used by {@link CloudManager} to
 * pass each further page of changes to a {@link ChangesPageHandler}.
 */
final class PartialChangesCallback extends ResultCallback {
    /**
     * Passes each further page of changes to the handler; a failed page aborts the whole sync.
     */
    final SyncChangesTask owner;
    final ChangesPageHandler handler;

    PartialChangesCallback(SyncChangesTask owner, ChangesPageHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public final void onSuccess(Object result) {
        ItemList page = (ItemList) result;
        handler.handlePage(page);
    }

    @Override
    public final void onError(Object error) {
        Log.w(CloudManager.logTag,
              "syncChanges warning: Abort cause of getPartialChanges failed");
        handler.abort();
    }
}
