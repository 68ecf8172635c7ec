package com.torletro.dmr.spark.response;

import com.torletro.dmr.spark.http.HttpResponse2;

/**
 * A response that carries only its status.
 */
public final class StatusResponse extends HttpResponse2 {
	public StatusResponse() {
		// Explicit zero, so write() sends CONTENT-LENGTH 0 and no content.
		setContentLength(0L);
	}
}
