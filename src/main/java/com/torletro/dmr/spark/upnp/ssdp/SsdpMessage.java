/*
 * Parses and formats SSDP text: a start line, "Name: value" header lines each ended by CRLF, and a
 * closing blank line. Header names are trimmed and upper-cased on parse, so getHeader needs
 * upper-case keys.
 */
package com.torletro.dmr.spark.upnp.ssdp;

import com.torletro.dmr.spark.util.DmrLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SsdpMessage {
	protected String statusLine = null;
	private HashMap headers = new HashMap();
	private static final String CRLF = "\r\n";

	public SsdpMessage() {
	}

	public SsdpMessage(String packet) {
		this.parse(packet);
	}

	/**
	 * Example: "NOTIFY * HTTP/1.1\r\nHost: a\r\n\r\n" gives status line "NOTIFY * HTTP/1.1" and
	 * HOST -> "a"; a repeated name keeps its last value.
	 */
	private void parse(String message) {
		int lfIndex = message.indexOf(CRLF);
		if (lfIndex > 0) {
			this.statusLine = message.substring(0, lfIndex);

			int breakIndex = lfIndex + 2;
			int length = message.length();
			for (; breakIndex < length; breakIndex = lfIndex + 2) {
				lfIndex = message.indexOf(CRLF, breakIndex);
				if (lfIndex <= 0)
					break;
				String str = message.substring(breakIndex, lfIndex);
				int indexOfColon2 = str.indexOf(':');
				// The closing blank line, or any line with no colon or starting with one, ends
				// parsing.
				if (indexOfColon2 <= 0)
					break;
				try {
					String name = str.substring(0, indexOfColon2);
					name = name.trim();
					name = name.toUpperCase();
					String value = str.substring(indexOfColon2 + 1, str.length());
					value = value.trim();
					this.setHeader(name, value);
				} catch (SsdpException ex) {
					DmrLogger.logException("SSDPPacket", ex);
				}
			}
		}
	}

	public final String format() {
		StringBuilder sb;
		if (this.statusLine == null) {
			sb = new StringBuilder();
		} else {
			sb = new StringBuilder(this.statusLine);
		}
		sb.append(CRLF);
		// Order follows HashMap iteration, not input order, with no space after the colon.
		for (Iterator iter = this.headers.entrySet().iterator(); iter
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			sb = sb.append((String) entry.getKey()).append(":")
					.append((String) entry.getValue()).append(CRLF);
		}
		sb = sb.append(CRLF);
		return sb.toString();
	}

	public final String getHeader(String key){
		if (this.headers.get(key) == null) {
			return "";
		}
		return (String) this.headers.get(key);
	}

	public final void setHeader(String key, String value) throws SsdpException {
		if (key == null || key.length() == 0) {
			throw new SsdpException("SSDPPacket",
					ErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");
		}
		this.headers.put(key, value);
	}

	public final String getStatusLine() {
		return this.statusLine;
	}

	public final void setStartLine(String statusLine) {
		this.statusLine = statusLine;
	}
}
