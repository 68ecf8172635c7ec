/*
 * Builds the request and discovery objects over one bridge and takes the HTTP server from the
 * discovery object, so both refer to the same server.
 */
package com.torletro.upnp;

import com.torletro.bridge.JsBridge;

/**
 * 
 * UPnP DMC implementation.
 * 
 */
public final class UPnPDmcCore {
	private JsBridge platform = null;

	public UPnPHttpServer		mHttpServer  	= null;
	public UPnPDiscovery		mUPnPDiscovery 	= null;
	public UPnPHttpRequest		mUPnPRequest 	= null;

	public UPnPDmcCore (JsBridge bridge) {
		this.platform = bridge;

		mUPnPRequest 	= new UPnPHttpRequest(this.platform);
		mUPnPDiscovery 	= new UPnPDiscovery(this.platform);
		mHttpServer 	= mUPnPDiscovery.m_HttpServer;
	}
}
