package com.torletro.dmr.spark.http;

import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dmr.spark.xml.XmlNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * An HTTP message: start line parts, headers and content. A request read by HttpServer keeps the
 * connection it came on in receiver, and its answer is written there.
 */
public class HttpMessage {
	public String method = "";
	public String uri = "";
	/**
	 * read() sets this to "" when a request line has no third part.
	 */
	public String version = "HTTP/1.1";
	/** Null for messages built here. */
	public HttpServer.Connection receiver = null;
	/** Name and value pairs in the order set; names match without regard to case. */
	private final Vector<String[]> headers = new Vector<String[]>();
	/**
	 * Never null for messages built here, since setContent is the only other writer.
	 */
	private byte[] content = new byte[0];

	/** Takes over the start line, headers, content and connection of another message. */
	public final void set(HttpMessage message) {
		method = message.method;
		uri = message.uri;
		version = message.version;
		// Taking the connection lets this message answer the request the other one came with.
		receiver = message.receiver;
		// Cleared first so that no header of the old message survives; addHeader alone would keep
		// them.
		headers.clear();
		addHeader(message);
		// The array is shared with the other message, not copied.
		content = message.content;
	}

	public final boolean isMethod(String name) {
		return method.equalsIgnoreCase(name);
	}

	public final boolean isHeadRequest() {
		return isMethod("HEAD");
	}

	public final boolean isUnsubscribeRequest() {
		return isMethod("UNSUBSCRIBE");
	}

	public final String getUri() {
		return uri;
	}

	private String[] findHeader(String name) {
		for (String[] header : headers) {
			// At most one header matches, since setHeader replaces a header of the same name in
			// any case.
			if (header[0].equalsIgnoreCase(name))
				return header;
		}
		return null;
	}

	public final boolean hasHeader(String name) {
		return findHeader(name) != null;
	}

	/** @return the header's value, or "" when the header is missing */
	public final String getHeaderValue(String name) {
		String[] header = findHeader(name);
		return header == null ? "" : header[1];
	}

	/**
	 * @return the header's value from after the first start up to the next end; a missing start or
	 *         end leaves that side of the value as it is
	 */
	public final String getEnclosedHeaderValue(String name, String start, String end) {
		String value = getHeaderValue(name);
		int from = value.indexOf(start);
		// Example: "<abc>" with start "<" and end ">" gives "abc"; without "<" the value is read
		// from 0.
		from = (from < 0) ? 0 : from + start.length();
		// The end is only searched after the start, so an earlier end is ignored.
		int to = value.indexOf(end, from);
		return value.substring(from, (to < 0) ? value.length() : to);
	}

	public final void setHeader(String name, String value) {
		String[] header = findHeader(name);
		// Replacing keeps the header's place and the spelling of its first name.
		if (header != null)
			header[1] = value;
		else
			headers.add(new String[] { name, value });
	}

	/** Copies every header of the other message into this one. */
	public void addHeader(HttpMessage message) {
		// Headers that only this message has stay; names in both take the other message's value.
		for (String[] header : message.headers)
			setHeader(header[0], header[1]);
	}

	public final void setContentType(String type) {
		// Sent in capitals as written; a read "Content-Type" is the same header.
		setHeader("CONTENT-TYPE", type);
	}

	public final void setContentLength(long length) {
		setHeader("CONTENT-LENGTH", Long.toString(length));
	}

	public final byte[] getContent() {
		return content;
	}

	public final void setContent(byte[] data, boolean updateLength) {
		content = data;
		// With updateLength false an existing CONTENT-LENGTH stays as it is; write() only adds one
		// when none is set.
		if (updateLength)
			setContentLength(data.length);
	}

	/** Sets the document of the given root element, UTF-8 encoded, as content. */
	public final void setContent(XmlNode root) {
		// toString does not escape values, so root's text must already be escaped.
		setContent(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + root.toString())
				.getBytes(StandardCharsets.UTF_8), true);
	}

	/** Sets the HOST header; a negative port (none given) is left out. */
	public final void setHost(String host, int port) {
		// Example: ("host", 8080) gives "host:8080"; ("host", -1) gives "host".
		setHeader("HOST", (port < 0) ? host : host + ":" + port);
	}

	/** Answers this request on the connection it came in on. */
	public final boolean sendResponse(HttpResponse2 response) {
		if (receiver == null)
			return false;
		try {
			// Threads answering on the same connection wait here, so their bytes do not
			// interleave.
			synchronized (receiver) {
				OutputStream out = receiver.socket.getOutputStream();
				response.setHeader("CONNECTION", "close");
				// A HEAD request gets the headers alone, with the CONTENT-LENGTH of the full
				// content.
				response.write(out, response.getStatusLine(), !isHeadRequest());
			}
			// true means the answer was written and flushed, not that the peer read it.
			return true;
		} catch (IOException e) {
			DmrLogger.log("HTTPMessage", "[sendResponse] " + e);
			return false;
		}
	}

	public final boolean setResponse(HttpResponse2 response) {
		return sendResponse(response);
	}

	/** Answers this request with the status alone. */
	public final boolean sendStatus(int statusCode) {
		HttpResponse2 response = new HttpResponse2();
		response.statusCode = statusCode;
		return sendResponse(response);
	}

	/**
	 * Sends this message as a request to host:port (80 when port is negative) and reads the
	 * answer. The answer's status code is 0 when it could not be sent or read.
	 */
	public final HttpResponse2 post(String host, int port) {
		HttpResponse2 response = new HttpResponse2();
		Socket socket = new Socket();
		try {
			// 10 s to connect and 10 s per read; a timeout lands in the catch and leaves status 0.
			socket.connect(new InetSocketAddress(host, (port < 0) ? 80 : port), 10000);
			socket.setSoTimeout(10000);
			// Always sent as HTTP/1.1 whatever version holds; an empty uri goes out as "/".
			write(socket.getOutputStream(), method + " " + (uri.length() == 0 ? "/" : uri) + " HTTP/1.1", true);
			read(socket.getInputStream(), response);
		} catch (IOException e) {
			DmrLogger.log("HTTPMessage", "[post] " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		return response;
	}

	final void write(OutputStream out, String startLine, boolean withContent) throws IOException {
		// The length is taken from the content even when withContent is false, as a HEAD answer
		// needs it.
		if (!hasHeader("CONTENT-LENGTH"))
			setContentLength(content.length);
		StringBuilder head = new StringBuilder(startLine).append("\r\n");
		for (String[] header : headers)
			head.append(header[0]).append(": ").append(header[1]).append("\r\n");
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		if (withContent)
			out.write(content);
		out.flush();
	}

	/**
	 * Reads one message into the given one: a request line into method, uri and version, or a
	 * status line into the status code of a response. The content is read by Content-Length.
	 * 
	 * @return the message, or null at the end of the stream or on a malformed start line
	 */
	static <T extends HttpMessage> T read(InputStream in, T message) throws IOException {
		String line = readLine(in);
		// Blank lines before the start line are skipped.
		while (line != null && line.length() == 0)
			line = readLine(in);
		if (line == null)
			return null;
		// At most 3 parts, so "HTTP/1.1 404 Not Found" gives "404" in parts[1] and keeps the
		// reason whole.
		String[] parts = line.split(" ", 3);
		if (parts.length < 2)
			return null;
		if (message instanceof HttpResponse2) {
			try {
				((HttpResponse2) message).statusCode = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			message.method = parts[0];
			message.uri = parts[1];
			message.version = (parts.length > 2) ? parts[2] : "";
		}
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			// Lines without a colon, or starting with one, are dropped; a repeated name keeps its
			// last value.
			if (colon > 0)
				message.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		// A missing or malformed length reads no content.
		int length = 0;
		try {
			length = Integer.parseInt(message.getHeaderValue("CONTENT-LENGTH").trim());
		} catch (NumberFormatException e) {
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read = 0;
		while (read < length) {
			// Reads no more than is left, so the next message on the connection stays in the
			// stream.
			int n = in.read(buffer, 0, Math.min(buffer.length, length - read));
			// A stream that ends early leaves content shorter than CONTENT-LENGTH.
			if (n < 0)
				break;
			data.write(buffer, 0, n);
			read += n;
		}
		((HttpMessage) message).content = data.toByteArray();
		return message;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Byte by byte, so nothing past the line end is consumed.
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		// A last line without a newline still counts; only an empty read at the end of the stream
		// gives null.
		if (c == -1 && line.size() == 0)
			return null;
		// ISO-8859-1 maps each byte to one char; every CR is removed, not only the trailing one.
		return line.toString("ISO-8859-1").replace("\r", "");
	}
}
