package com.torletro.ssdp;

import java.util.StringTokenizer;

/**
 * This class represents a SSDP request.
 *
 */
public final class SsdpRequest extends SsdpPacket {
	
	//** variables **//
	/** the method of this request. */
	private String method;
	
	/** the URI. */
	private String uri;

	/** the HTTP version. */
	private String version;
	
	/**
	 * Instantiates a new SSDP request.
	 */
	public SsdpRequest() { }
	
	/**
	 * Instantiates a new SSDP request with the given message.
	 *
	 * @param message the message
	 * @throws SsdpException the SSDP exception
	 */
	public SsdpRequest(String message)  throws SsdpException {
		super(message);
		
		// parse() has already split off the start line; only that line is checked here.
		message = startLine;
		if ( message == null || message.length() == 0 ) 
			throw new SsdpException("SSDPRequest", SsdpErrorCode.BAD_REQUEST, "missing status line");
		
		// Needs at least three whitespace-separated tokens; any beyond the third are ignored.
		StringTokenizer parser = new StringTokenizer(message);
		if ( !parser.hasMoreTokens() ) 
			throw new SsdpException("SSDPRequest", SsdpErrorCode.BAD_REQUEST, "bad status line");
		method = parser.nextToken(); // cmd
		if ( !parser.hasMoreTokens() ) 
			throw new SsdpException("SSDPRequest", SsdpErrorCode.BAD_REQUEST, "bad status line");
		uri = parser.nextToken(); // uri
		if ( !parser.hasMoreTokens() ) 
			throw new SsdpException("SSDPRequest", SsdpErrorCode.BAD_REQUEST, "bad status line");
		version = parser.nextToken(); // http version
	}
}
