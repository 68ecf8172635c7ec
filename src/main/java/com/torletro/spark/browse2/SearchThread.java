/*
 * Runs one search on its own thread. typeName, sortKey and the filter string go unparsed to the
 * shared BrowseClient's browseFiltered along with the target id, and a non-null result is sent to
 * the callback as BROWSE_OK. A missing client or null result is only logged, with no callback.
 */
package com.torletro.spark.browse2;

import android.util.Log;

import com.torletro.spark.browse.BrowseResult;

final class SearchThread extends Thread {

    final BrowseService owner;
    final String typeName;
    final String filter;
    final String objectId;
    final String sessionId;
    final String callbackName;
    final String sortKey;

    SearchThread(BrowseService parent, String objectId, String typeName, String sessionId,
            String sortKey, String filter, String callbackName) {
        this.owner = parent;
        this.objectId = objectId;
        this.typeName = typeName;
        this.sessionId = sessionId;
        this.sortKey = sortKey;
        this.filter = filter;
        this.callbackName = callbackName;
    }

    @Override
    public final void run() {
        BrowseResult result = null;

        // The id "0" is passed as null, as in the other request threads.
        if (owner.browser != null)
            result = owner.browser.browseFiltered(!"0".equals(objectId) ? objectId : null, typeName,
                    sessionId, sortKey, filter);
        if (result == null) {
            Log.e(BrowseService.TAG, "Browse Result is null after calling search");
            return;
        }
        String params[] = new String[1];
        params[0] = result.toJson("BROWSE_OK");
        Log.d(BrowseService.TAG, "Browse Result for destroyObject: " + params[0]);
        owner.hufHost.CallJSFunction(callbackName, params);
    }
}
