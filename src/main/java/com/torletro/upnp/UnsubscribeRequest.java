/*
 * Apache HttpClient request whose method is UNSUBSCRIBE; an invalid URI string passed to the
 * constructor makes URI.create throw IllegalArgumentException.
 */
package com.torletro.upnp;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * 
 * UPnP UNSUBSCRIBE request implementation.
 * 
 */
final class UnsubscribeRequest extends HttpEntityEnclosingRequestBase {
	public UnsubscribeRequest() {
		super();
	}

	public UnsubscribeRequest(final String uri) {
		super();
		setURI(URI.create(uri));
	}

	@Override
	public final String getMethod() {
		return "UNSUBSCRIBE";
	}
}
