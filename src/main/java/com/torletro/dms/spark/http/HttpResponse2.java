package com.torletro.dms.spark.http;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * An HTTP response: status, headers, and a body given as bytes or as a stream.
 */
public class HttpResponse2 {
	public int statusCode = 200;
	/** When set, the body is read from here and Content-Length gives its full size. */
	public InputStream contentStream = null;
	protected byte[] content = new byte[0];
	final ArrayList<String[]> headers = new ArrayList<String[]>();

	/** Sets the header, replacing a value of the same name in any case. */
	public void setHeader(String name, String value) {
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase(name)) {
				header[1] = value;
				return;
			}
		}
		headers.add(new String[] { name, value });
	}

	/** Null when the header is absent. */
	public String getHeaderValue(String name) {
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase(name)) return header[1];
		}
		return null;
	}

	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	public void setContentLength(long length) {
		setHeader("Content-Length", Long.toString(length));
	}

	/** -1 when no length is set. */
	public long getContentLength() {
		String value = getHeaderValue("Content-Length");
		// A non-numeric header value throws NumberFormatException.
		return value == null ? -1 : Long.parseLong(value);
	}

	public void setServer(String server) {
		setHeader("SERVER", server);
	}

	public void setContent(byte[] data, boolean updateLength) {
		content = data;
		// With updateLength false, any Content-Length already set stays.
		if (updateLength) setContentLength(data.length);
	}

	public boolean isSuccessful() {
		// Any 2xx counts, 206 included.
		return statusCode >= 200 && statusCode < 300;
	}

	static String reason(int code) {
		switch (code) {
			case 200: return "OK";
			case 206: return "Partial Content";
			case 400: return "Bad Request";
			case 404: return "Not Found";
			case 406: return "Not Acceptable";
			case 412: return "Precondition Failed";
			case 416: return "Requested Range Not Satisfiable";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			// Unknown codes get an empty reason phrase; the status line is still sent.
			default: return "";
		}
	}
}
