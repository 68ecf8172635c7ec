/*
 * Runs one destroyObject request on its own thread. It parses json as an array, hands it with the
 * target id to the shared BrowseClient's query, and sends the result as BROWSE_OK. Malformed JSON,
 * a missing client or a null result is only logged, with no callback.
 */
package com.torletro.spark.browse2;

import android.util.Log;

import com.torletro.spark.browse.BrowseResult;

import org.json.JSONArray;
import org.json.JSONException;

final class DestroyObjectThread extends Thread {

	final BrowseService owner;
	final String            json;
	final String            objectId;
	final String			sessionId;
	final String            callbackName;

	DestroyObjectThread(BrowseService parent, String json, 
			   String objectId, String sessionId, String callbackName) {
		this.owner          = parent;
		this.json           = json;
		this.objectId       = objectId;
		this.sessionId      = sessionId;
		this.callbackName   = callbackName;
	}

	@Override
    public final void run() {
		try {
			JSONArray jsonArray = new JSONArray(json);
			BrowseResult result = null;
			// Id "0" goes to the client as null, matching the other request threads.
			if (owner.browser != null)
				result = owner.browser.query(!"0".equals(objectId) ? objectId : null, jsonArray, sessionId);
			if (result == null) {
				Log.e(BrowseService.TAG, "Browse Result is null after destroyObject");
				return;
			}
			String params[] = new String[1];
			params[0] = result.toJson("BROWSE_OK");
			Log.d(BrowseService.TAG, "Browse Result for destroyObject: "+params[0]);
			owner.hufHost.CallJSFunction(callbackName, params);
		} catch (JSONException e) {
			Log.e(BrowseService.TAG, "destroyObject failed", e);
		}
		
	}
}
