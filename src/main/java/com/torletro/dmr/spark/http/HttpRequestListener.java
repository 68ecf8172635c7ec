package com.torletro.dmr.spark.http;

/**
 * Receives each request that an HttpServer reads.
 */
public interface HttpRequestListener {
	/**
	 * Called on the connection's thread; answer through httpRequest.sendResponse.
	 */
	void httpRequestReceived(HttpMessage httpRequest);
}
