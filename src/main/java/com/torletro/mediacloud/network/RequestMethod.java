/*
 * HTTP methods that ApiRequest.create maps to request classes.
 */
package com.torletro.mediacloud.network;

public enum RequestMethod {
	
	POST,
	
	GET
	
}
