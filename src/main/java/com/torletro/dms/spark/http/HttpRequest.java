package com.torletro.dms.spark.http;

import com.torletro.dms.spark.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An HTTP request read from a client connection; the reply is sent on the same connection, which
 * is then closed.
 */
public class HttpRequest {
	public SocketConnection connection = null;
	public String method = "";
	public String uri = "";
	protected final ArrayList<String[]> headers = new ArrayList<String[]>();
	protected byte[] content = new byte[0];

	/**
	 * Reads the request line, the headers and a body of Content-Length bytes. Null at the end of
	 * the stream or for a malformed request line or Content-Length.
	 */
	public static HttpRequest read(SocketConnection connection) throws IOException {
		String line = readLine(connection.in);
		if (line == null) return null;
		String[] parts = line.split(" ");
		// The request line must split into exactly three space-separated parts.
		if (parts.length != 3) return null;
		HttpRequest request = new HttpRequest();
		request.connection = connection;
		request.method = parts[0];
		request.uri = parts[1];
		// Headers run until a blank line or the end of the stream. Lines with no colon, or a colon
		// first, are ignored.
		while ((line = readLine(connection.in)) != null && line.length() > 0) {
			int pos = line.indexOf(':');
			if (pos > 0) request.headers.add(new String[] { line.substring(0, pos).trim(), line.substring(pos + 1).trim() });
		}
		// Without Content-Length the body stays empty.
		String length = request.getHeaderValue("Content-Length");
		if (length != null) {
			long remaining;
			try {
				remaining = Long.parseLong(length.trim());
			} catch (NumberFormatException e) {
				return null;
			}
			if (remaining < 0) return null;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			while (remaining > 0) {
				// Reads at most one buffer or what remains. An early end of stream leaves a
				// shorter body.
				int n = connection.in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (n < 0) break;
				body.write(buffer, 0, n);
				remaining -= n;
			}
			request.content = body.toByteArray();
		}
		return request;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// LF ends a line and CR is dropped wherever it appears. The bytes are decoded as UTF-8.
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') line.write(c);
		}
		// Null only when the stream ends before any byte; a last line with no newline is still
		// returned.
		if (c == -1 && line.size() == 0) return null;
		return line.toString("UTF-8");
	}

	/** Takes over the connection, request line, headers and body of the given request. */
	public void set(HttpRequest request) {
		connection = request.connection;
		method = request.method;
		uri = request.uri;
		headers.clear();
		// The header pairs are copied so setHeader on one request does not change the other; the
		// connection and body are shared.
		for (String[] header : request.headers) headers.add(new String[] { header[0], header[1] });
		content = request.content;
	}

	public String getUri() {
		return uri;
	}

	/** The URI without its query. */
	public String getRequestPath() {
		int pos = uri.indexOf('?');
		return pos < 0 ? uri : uri.substring(0, pos);
	}

	public boolean hasHeader(String name) {
		return getHeaderValue(name) != null;
	}

	/** Null when the header is absent; names match in any case. */
	public String getHeaderValue(String name) {
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase(name)) return header[1];
		}
		return null;
	}

	/** The text between the first begin mark and the next end mark of the header; "" when absent. */
	public String getEnclosedHeaderValue(String name, String begin, String end) {
		String value = getHeaderValue(name);
		if (value == null) return "";
		int from = value.indexOf(begin);
		if (from < 0) return "";
		from += begin.length();
		int to = value.indexOf(end, from);
		return to < 0 ? "" : value.substring(from, to);
	}

	public void setHeader(String name, String value) {
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase(name)) {
				header[1] = value;
				return;
			}
		}
		headers.add(new String[] { name, value });
	}

	public void setContentLength(long length) {
		setHeader("Content-Length", Long.toString(length));
	}

	public String getTransferMode() {
		return getHeaderValue("transferMode.dlna.org");
	}

	public String getRemoteAddress() {
		return connection == null ? "" : connection.socket.getInetAddress().getHostAddress();
	}

	public int getRemotePort() {
		return connection == null ? 0 : connection.socket.getPort();
	}

	/**
	 * Parses a Range header of one byte range against the full length: "bytes=a-b", "bytes=a-" or
	 * the suffix form "bytes=-n". Returns {first, last}, or null when the range is malformed or
	 * not satisfiable.
	 */
	public static long[] parseRange(String range, long length) {
		// For length 1000: "bytes=0-499" gives {0,499}, "bytes=500-" gives {500,999}, "bytes=-200"
		// gives {800,999}, "bytes=900-2000" gives {900,999}, and "bytes=1000-" gives null. Several
		// ranges separated by commas give null.
		range = range.trim();
		if (!range.startsWith("bytes=") || range.indexOf(',') >= 0) return null;
		String spec = range.substring(6).trim();
		int dash = spec.indexOf('-');
		if (dash < 0) return null;
		try {
			String first = spec.substring(0, dash).trim();
			String last = spec.substring(dash + 1).trim();
			long a, b;
			if (first.length() == 0) {
				long suffix = Long.parseLong(last);
				if (suffix <= 0) return null;
				// A suffix longer than the content starts at 0.
				a = Math.max(0, length - suffix);
				b = length - 1;
			} else {
				a = Long.parseLong(first);
				b = last.length() == 0 ? length - 1 : Math.min(Long.parseLong(last), length - 1);
			}
			// With length 0 every range is refused.
			if (a < 0 || a > b || a >= length) return null;
			return new long[] { a, b };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Sends the response and closes the connection. A stream body of a 200 response honours a
	 * Range header with 206, or 416 when the range cannot be served.
	 */
	public boolean post(HttpResponse2 response) {
		// Returns false without sending when the connection is already gone.
		if (connection == null || !connection.isOpen()) return false;
		InputStream stream = response.contentStream;
		try {
			// For a stream, the Content-Length header must hold the full size.
			long length = stream != null ? response.getContentLength() : response.content.length;
			long first = 0;
			// Ranges apply only to a stream body with status 200.
			if (stream != null && response.statusCode == 200 && hasHeader("Range")) {
				long[] range = parseRange(getHeaderValue("Range"), length);
				if (range == null) {
					response.statusCode = 416;
					response.setHeader("Content-Range", "bytes */" + length);
					// A 416 reply carries no body.
					length = 0;
				} else {
					response.statusCode = 206;
					response.setHeader("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + length);
					first = range[0];
					length = range[1] - range[0] + 1;
				}
			}
			if (stream != null) response.setHeader("Accept-Ranges", "bytes");
			// An unset stream length (-1) is sent as 0, and no body follows.
			response.setContentLength(Math.max(length, 0));
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.statusCode).append(' ').append(HttpResponse2.reason(response.statusCode)).append("\r\n");
			for (String[] header : response.headers) head.append(header[0]).append(": ").append(header[1]).append("\r\n");
			head.append("Connection: close\r\n\r\n");
			OutputStream out = connection.out;
			out.write(head.toString().getBytes("UTF-8"));
			// HEAD gets the same headers, Content-Length included, but no body.
			if (!"HEAD".equals(method)) {
				if (stream == null) {
					out.write(response.content);
				} else if (length > 0) {
					// skip may skip fewer bytes than asked, so it repeats until first reaches 0 or
					// skip makes no progress.
					while (first > 0) {
						long skipped = stream.skip(first);
						if (skipped <= 0) break;
						first -= skipped;
					}
					byte[] buffer = new byte[16384];
					while (length > 0) {
						int n = stream.read(buffer, 0, (int) Math.min(buffer.length, length));
						if (n < 0) break;
						out.write(buffer, 0, n);
						length -= n;
					}
				}
			}
			out.flush();
			return true;
		} catch (IOException e) {
			Logger.logException("HttpRequest", e);
			return false;
		} finally {
			// The connection and the stream are closed in every case, so neither can be reused
			// after post.
			connection.close();
			if (stream != null) try { stream.close(); } catch (IOException e) { }
		}
	}

	public boolean sendStatus(int code) {
		HttpResponse2 response = new HttpResponse2();
		response.statusCode = code;
		return post(response);
	}

	public boolean sendInternalError(String message) {
		HttpResponse2 response = new HttpResponse2();
		response.statusCode = 500;
		response.setContentType("text/plain; charset=\"utf-8\"");
		try {
			response.setContent(message.getBytes("UTF-8"), true);
		} catch (IOException e) {
		}
		return post(response);
	}
}
