package com.torletro.mediacloud.network;

import android.util.Log;

import com.torletro.mediacloud.CloudException;
import com.torletro.util.HttpClientFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpExecutor {
	
	private static final String TAG = HttpExecutor.class.getSimpleName();
	
	/**
	 * One client is shared by all calls and created lazily under the class lock in getClient.
	 */
	private static HttpClient client = null;
	
	private synchronized static HttpClient getClient() {
		if (client == null) {
			// Created once, so both 60000 settings hold for every later request.
			client = HttpClientFactory.createHttpClient(60000, 60000);
		}
		return client;
	}
	
	/**
	 * Execute HTTP API requests frequently used in the Cloud.
	 * @param request The encapsulated request which is formed to be understood by the Cloud.
	 * @return The response object that is decoded from the Cloud server's response, including
	 * 		the data which is converted into Java object form.
	 */
	public static ApiResponse execute2(ApiRequest request) {
		HttpUriRequest r = request.createRequest();
		Log.v(TAG, "request: " + r.getURI().toString());
		ApiResponse res = null;
		HttpEntity entity = null; 
		try {
			HttpResponse response = getClient().execute(r);
			entity = response.getEntity();
			JSONObject json = new JSONObject(EntityUtils.toString(entity));
			res = new ApiResponse(json);
		} catch (Exception e) {
			res = new ApiResponse(CloudException.fromException(e));
		} finally {
			// Consuming the entity lets the shared client reuse the connection. A failure here is
			// only logged.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
					Log.e(TAG, "Cannot consume HttpEntity", e);
				}
			}
		}
		Log.v(TAG, "return.");
		return res;
	}
	
}
