/*
 * Builds a POST request that sends its parameters to the base URL as a UTF-8 form-encoded body.
 */
package com.torletro.mediacloud.network;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpPostRequest extends ApiRequest {
	
	private static final String TAG = HttpPostRequest.class.getSimpleName();
	
	/**
	 * constructor
	 * @param url The base URL for an API request.
	 */
	public HttpPostRequest(String url) {
		super(RequestMethod.POST, url);
	}
	
	@Override
	public final HttpUriRequest createRequest() {
		HttpPost req = new HttpPost(this.url); 
		// With no parameters the request goes out without a body.
		if (this.params.size() > 0) {
			try {
				req.setEntity(new UrlEncodedFormEntity(this.params, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, "HttpPost.setEntity failed. The request would fail.", e);
			}
		}
		return req;
	}
	
}
