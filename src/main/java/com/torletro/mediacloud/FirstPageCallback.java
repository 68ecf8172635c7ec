/*
 * Receives page 1 of a changes sync, sizes the whole download from it and fans out the rest. It
 * stores the page's totalSize in totalSeen and the page count in expectedPages, both shared with
 * ChangesPageHandler, then passes the page to the handler. Only if the handler reports that more
 * pages are needed are pages 2 through expectedPages requested on the shared executor, each
 * answered through the callback given at construction. A failed first page aborts the sync.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles the first page of changes: it records the total size, computes the
 * number of pages and requests the remaining ones.
 */
final class FirstPageCallback extends ResultCallback {
    final SyncChangesTask owner;
    final AtomicBoolean aborted;
    final AtomicInteger totalSeen;
    final AtomicInteger expectedPages;
    final ChangesPageHandler handler;
    final ExecutorService executor;
    final int startRevision;
    final int latestRevision;
    final ResultCallback callback;

    FirstPageCallback(SyncChangesTask owner,
            AtomicBoolean aborted, AtomicInteger totalSeen,
            AtomicInteger expectedPages, ChangesPageHandler handler,
            ExecutorService executor, int startRevision, int latestRevision,
            ResultCallback callback) {
        this.owner = owner;
        this.aborted = aborted;
        this.totalSeen = totalSeen;
        this.expectedPages = expectedPages;
        this.handler = handler;
        this.executor = executor;
        this.startRevision = startRevision;
        this.latestRevision = latestRevision;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        ItemList response = (ItemList) result;

        if (aborted.get())
            return;

        // totalSeen and expectedPages are set before handlePage is called, because that method
        // compares against both.
        totalSeen.set(response.getInt("totalSize"));
        // The page count is totalSize divided by 400, rounded up: totalSize 1000 gives 1000/400 =
        // 2, plus 1 for the remainder 200, so 3 pages; 800 gives exactly 2; 0 gives 0.
        expectedPages.set(response.getInt("totalSize") / 400);

        if (response.getInt("totalSize") % 400 > 0) {
            expectedPages.incrementAndGet();
        }

        // Use first page to decide whether we need to fetch further pages,
        // using other worker threads.
        if (!handler.handlePage(response)) {
            // Checking aborted on each step stops new requests once a page has failed; requests
            // already queued still run, but the handler ignores their pages after abort.
            for (int pageToFetch = 2;
                     pageToFetch <= expectedPages.get() && !aborted.get();
                     pageToFetch++) {
                // These pages arrive on pool threads in any order, and each goes to the callback
                // passed in, which SyncChangesTask sets to its PartialChangesCallback.
                owner.manager.fetchChangesPage(executor, startRevision,
                        latestRevision, pageToFetch, callback);
            }
        }
    }

    @Override
    public final void onError(Object error) {
        Log.w(CloudManager.logTag,
              "syncChanges warning: Abort cause of getPartialChanges failed");
        handler.abort();
    }
}
