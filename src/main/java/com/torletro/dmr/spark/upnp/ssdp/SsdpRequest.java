/*
 * Builds an SSDP request from raw text and splits its status line into method, URI and version,
 * throwing SsdpException with BAD_REQUEST when any part is missing.
 */
package com.torletro.dmr.spark.upnp.ssdp;

import com.torletro.dmr.spark.util.DmrLogger;
import java.util.StringTokenizer;

public final class SsdpRequest extends SsdpMessage {

	public SsdpRequest() {
	}

	public SsdpRequest(String httpRequest) throws SsdpException {
		super(httpRequest);
		//parseStatusLine
		if ((this.statusLine == null)
				|| (this.statusLine.length() == 0)) {
			// Reached when the text held no CRLF or began with one, so no status line was parsed.
			DmrLogger.logDebug("SSDPRequest", "[parseStatusLine] missing status line!");
			throw new SsdpException("SSDPRequest", ErrorCode.BAD_REQUEST,
					"missing status line");
		}
		// Tokens split on whitespace, so "M-SEARCH * HTTP/1.1" gives method "M-SEARCH", URI "*"
		// and version "HTTP/1.1"; tokens past the third are ignored, and a status line of only
		// spaces fails here.
		StringTokenizer statusLineTokens = new StringTokenizer(this.statusLine);
		if (!statusLineTokens.hasMoreTokens()) {
			DmrLogger.logDebug("SSDPRequest", "[parseStatusLine] bad status line!");
			throw new SsdpException("SSDPRequest", ErrorCode.BAD_REQUEST,
					"bad status line");
		}
		this.method = statusLineTokens.nextToken();

		if (!statusLineTokens.hasMoreTokens()) {
			DmrLogger.logDebug("SSDPRequest", "[parseStatusLine] bad status line!");
			throw new SsdpException("SSDPRequest", ErrorCode.BAD_REQUEST,
					"bad status line");
		}
		this.uri = statusLineTokens.nextToken();

		if (!statusLineTokens.hasMoreTokens()) {
			DmrLogger.logDebug("SSDPRequest", "[parseStatusLine] bad status line!");
			throw new SsdpException("SSDPRequest", ErrorCode.BAD_REQUEST,
					"bad status line");
		}
		this.version = statusLineTokens.nextToken();
	}

	private String method;
	private String uri;
	private String version;
}
