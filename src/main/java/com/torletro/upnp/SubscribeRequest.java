/*
 * Apache HttpClient request whose method is SUBSCRIBE and which can carry an entity; the string
 * constructor parses its argument with URI.create.
 */
package com.torletro.upnp;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * 
 * UPnP SUBSCRIBE request implementation.
 * 
 */
final class SubscribeRequest extends HttpEntityEnclosingRequestBase {
	public SubscribeRequest() {
		super();
	}

	public SubscribeRequest(final String uri) {
		super();
		setURI(URI.create(uri));
	}

	@Override
	public final String getMethod() {
		return "SUBSCRIBE";
	}
}
