/*
 * Builds a GET request by appending URL-encoded parameters to the base URL as a query string.
 */
package com.torletro.mediacloud.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpGetRequest extends ApiRequest {
	
	private static final String TAG = HttpGetRequest.class.getSimpleName();
	
	/**
	 * constructor
	 * @param url The base url for a cloud API request.
	 */
	public HttpGetRequest(String url) {
		super(RequestMethod.GET, url);
	}
	
	@Override
	public final HttpUriRequest createRequest() {
		StringBuilder s = new StringBuilder(this.url);
		if (this.params.size() > 0) {
			// Adds '?' only when the URL has none, so an existing query is kept.
			if (s.indexOf("?") < 0) {
				s.append("?");
			}
			for (NameValuePair p : (List<NameValuePair>) this.params) {
				try {
					String v = URLEncoder.encode(p.getValue(), "UTF-8");
					// Every pair is prefixed with '&', so for url 'x' and a=1 the result is
					// 'x?&a=1'.
					s.append("&").append(p.getName()).append("=").append(v);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return new HttpGet(s.toString());
	}
	
}
