/*
 * Runs the one-time handshake. It sends the app's version, build, locale, device UUID and API
 * version as a GET to the init endpoint, then stores each key of the reply as an endpoint address
 * in ApiEndpoint. Other tasks reach it through the client's awaitInit, which waits on this task's
 * Future.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class InitTask implements Callable {

	private final MediaCloudClient owner;

	InitTask(MediaCloudClient owner) {
		this.owner = owner;
	}

	@Override
	public final Object call() throws CloudException {
		return runInit();
	}

	private Boolean runInit() throws CloudException {
		ApiRequest req = ApiRequest.create(RequestMethod.GET, ApiEndpoint.INIT.serverName);
		req.addParam("ap", "PowerDVD");
		req.addParam("version", MediaCloudClient.version);
		req.addParam("versionType", MediaCloudClient.versionType);
		req.addParam("buildNumber", MediaCloudClient.buildNumber);
		req.addParam("SR", MediaCloudClient.srNumber);
		req.addParam("locale", MediaCloudClient.locale.code);
		req.addParam("apiVersion", "1.0");
		req.addParam("UUID", MediaCloudClient.deviceId);

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			// Clearing the shared Future lets the next startInit submit a fresh attempt instead of
			// returning this failure again.
			owner.initFuture = null;
			throw res.error;
		}

		JSONObject json = res.json;
		Iterator<String> itr = json.keys();
		while (itr.hasNext()) {
			String method = itr.next();
			try {
				ApiEndpoint.setServerName(method, json.getString(method));
			} catch (JSONException e) {
				Log.w(MediaCloudClient.TAG, "Method of [" + method + "] doesn't have any mapping URL.");
			}
		}
		// Success is only ever reported as true; every failure leaves by an exception.
		return true;
	}

}
