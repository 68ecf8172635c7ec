/*
 * Builds and sends an outgoing HTTP request on a new socket, reusing the method, uri, header list
 * and content inherited from HttpRequest. Callers set host, content type and XML body, then call
 * post with the target host and port. Only the status code of the reply is read; its body is
 * ignored.
 */
package com.torletro.dms.spark.client;

import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpResponse2;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.xml.XmlElement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A request that this server sends to another device, e.g. a GENA NOTIFY.
 */
public class ClientRequest extends HttpRequest {

	public void setHost(String host, int port) {
		setHeader("HOST", host + ":" + port);
	}

	public void setContentType(String type) {
		setHeader("CONTENT-TYPE", type);
	}

	public void setContent(XmlElement element) {
		try {
			// The XML declaration is prefixed and the whole text encoded as UTF-8.
			content = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + element.toString()).getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			content = element.toString().getBytes();
		}
		// Content-Length follows the byte count, which differs from the character count for
		// non-ASCII text.
		setContentLength(content.length);
	}

	/**
	 * Sends the request and reads the status of the reply; a connection failure gives a response
	 * with status 0.
	 */
	public HttpResponse2 post(String host, int port) {
		HttpResponse2 response = new HttpResponse2();
		response.statusCode = 0;
		Socket socket = new Socket();
		try {
			// Five-second limits apply to connecting and to waiting for the status line.
			socket.connect(new InetSocketAddress(host, port), 5000);
			socket.setSoTimeout(5000);
			StringBuilder head = new StringBuilder(method).append(' ').append(uri).append(" HTTP/1.1\r\n");
			for (String[] header : headers) head.append(header[0]).append(": ").append(header[1]).append("\r\n");
			head.append("Connection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes("UTF-8"));
			out.write(content);
			out.flush();
			String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			// The status comes from the second space-separated token, e.g. "HTTP/1.1 200 OK" gives
			// 200; a non-numeric token throws and is caught below, leaving 0.
			if (status != null && status.split(" ").length > 1) response.statusCode = Integer.parseInt(status.split(" ")[1]);
		} catch (Exception e) {
			Logger.logException("ClientRequest", e);
		} finally {
			try { socket.close(); } catch (Exception e) { }
		}
		return response;
	}
}
