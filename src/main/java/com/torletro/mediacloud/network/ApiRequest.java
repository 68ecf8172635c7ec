package com.torletro.mediacloud.network;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public abstract class ApiRequest {
	
	private static final String TAG = ApiRequest.class.getSimpleName();
	
	protected final String method;
	protected final String url;
	/**
	 * Raw list holding BasicNameValuePair items, kept in insertion order; repeated names are all
	 * kept.
	 */
	protected final List params = new ArrayList();
	
	/**
	 * Only POST and GET are handled. A null method throws NullPointerException from the switch.
	 */
	public static final ApiRequest create(RequestMethod method, String url) {
		ApiRequest req;
		switch(method) {
		case POST: req = new HttpPostRequest(url); break;
		case GET: req = new HttpGetRequest(url); break;
		default: throw new IllegalArgumentException("Invalid request method.");
		}
		return req;
	}
	
	@SuppressWarnings("unused")
	private ApiRequest() { this.method = this.url = null; }
	
	/**
	 * Constructor
	 * @param method The request method encoded in HTTP request.
	 * @param url The base URL the request will be sent to.
	 */
	public ApiRequest(RequestMethod method, String url) {
		this.url = url;
		// Stored as the enum name, for example "POST".
		this.method = method.name();
	}

	/**
	 * Put a long with its name into the request parameter list.
	 * @param name The parameter name that will be used for the HTTP request send-out.
	 * @param value The long to assign.
	 */
	public final void addLongParam(String name, Long value) {
		// A null value goes through String.valueOf(Object) and is sent as the text "null".
		addParam(name, String.valueOf(value));
	}
	
	/**
	 * Put an integer with its name into the request parameter list.
	 * @param name The parameter name that will be used for the HTTP request send-out.
	 * @param value The integer to assign.
	 */
	public final void addIntParam(String name, Integer value) {
		// A null value goes through String.valueOf(Object) and is sent as the text "null".
		addParam(name, String.valueOf(value));
	}
	
	/**
	 * Put a string with its name into the request parameter list.
	 * @param name The parameter name that will be used for the HTTP request send-out.
	 * @param value The string to assign.
	 */
	public final void addParam(String name, String value) {
		this.params.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Create the HTTP request in the form of the designated configuration so that an API
	 * request can be send to server properly.
	 * @return The HttpUriRequest to send a complete API request.
	 */
	public abstract HttpUriRequest createRequest();
	
}
