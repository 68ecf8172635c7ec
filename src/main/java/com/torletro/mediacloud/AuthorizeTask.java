/*
 * Exchanges a caller's access token for a session. After the client's init step it posts the token
 * and locale to the authorize endpoint and builds a HeartbeatConfig from the reply. It stores the
 * reply's accessToken on the shared client and repoints ApiEndpoint entries from the reply's "api"
 * object.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.mediacloud.model.HeartbeatConfig;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthorizeTask implements Callable {
	final MediaCloudClient owner;
	final String accessToken;

	AuthorizeTask(MediaCloudClient owner, String accessToken) {
		this.owner = owner;
		this.accessToken = accessToken;
	}

	@Override
	public final Object call() throws Exception {
		return execute();
	}

	private HeartbeatConfig execute() throws Exception {
		// Blocks until the init request has finished, and rethrows its error if it failed.
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.AUTHORIZE.serverName);
		req.addParam("accessToken", this.accessToken);
		req.addParam("locale", MediaCloudClient.locale.code);

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		HeartbeatConfig config;
		JSONObject json = res.json;
		config = new HeartbeatConfig(json);
		// Later tasks read this shared field, so from here on they send the server-issued token
		// rather than the one passed in.
		owner.accessToken = config.getString("accessToken");

		JSONObject jsonApi = json.getJSONObject("api");
		Iterator<String> itr = jsonApi.keys();
		while (itr.hasNext()) {
			String method = itr.next();
			try {
				// Each key of "api" names an endpoint. A key whose value getString rejects is
				// logged and skipped, and the remaining keys are still applied.
				ApiEndpoint.setServerName(method, jsonApi.getString(method));
			} catch (JSONException e) {
				Log.w(MediaCloudClient.TAG, "Method of [" + method + "] doesn't have any mapping URL.");
			}
		}

		return config;
	}
}
