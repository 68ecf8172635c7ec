/*
 * Runs one updateObject request on its own thread. It passes the json string unparsed with the
 * target id to the shared BrowseClient's browseFilter and sends a non-null result to the callback
 * as BROWSE_OK. A missing client or null result is only logged.
 */
package com.torletro.spark.browse2;

import android.util.Log;

import com.torletro.spark.browse.BrowseResult;

final class UpdateObjectThread extends Thread {

	final BrowseService owner;
	final String            json;
	final String            objectId;
	final String			sessionId;
	final String            callbackName;

	UpdateObjectThread(BrowseService parent, String objectId, String json, 
			   String sessionId, String callbackName) {
		this.owner        = parent;
		this.json         = json;
		this.objectId     = objectId;
		this.sessionId    = sessionId;
		this.callbackName = callbackName;
	}

	@Override
    public final void run() {
		BrowseResult result = null;

		// The id "0" is passed as null, as in the other request threads.
		if (owner.browser != null)
			result = owner.browser.browseFilter(!"0".equals(objectId) ? objectId : null, json, sessionId);
		if (result == null) {
			Log.e(BrowseService.TAG, "Browse Result is null after updateObject");
			return;
		}
		String params[] = new String[1];
		params[0] = result.toJson("BROWSE_OK");
		Log.d(BrowseService.TAG, "Browse Result for updateObject: "+params[0]);
		owner.hufHost.CallJSFunction(callbackName, params);
	}
}
