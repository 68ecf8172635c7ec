package com.torletro.dmr.spark.http;

/**
 * An HTTP response: a status code with headers and content.
 */
public class HttpResponse2 extends HttpMessage {
	/** 0 until a status is set or read; 0 is also what a failed post returns. */
	public int statusCode = 0;

	public final void setServer(String serverName) {
		setHeader("SERVER", serverName);
	}

	public final boolean isSuccessful() {
		// Only 2xx counts, so the 0 of a failed post is not successful.
		return statusCode >= 200 && statusCode < 300;
	}

	final String getStatusLine() {
		return "HTTP/1.1 " + statusCode + " " + reasonPhrase(statusCode);
	}

	private static String reasonPhrase(int code) {
		switch (code) {
		case 200: return "OK";
		case 400: return "Bad Request";
		case 404: return "Not Found";
		case 412: return "Precondition Failed";
		case 500: return "Internal Server Error";
		// Other codes get an empty reason, which leaves a trailing space in the status line.
		default: return "";
		}
	}
}
