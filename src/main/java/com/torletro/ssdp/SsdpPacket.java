package com.torletro.ssdp;

import com.torletro.util2.Log2;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * This is the superclass of SSDP packets.
 * 
 */
public class SsdpPacket {

	//** Headers **//
	protected String startLine = null;
	public HashMap headers;
			
	/**
	 * default constructor
	 */
	public SsdpPacket() {
		headers = new HashMap();
	}
	
	/**
	 * Creates a new packet by parsing the given message.
	 *
	 * @param message the message string
	 */
	public SsdpPacket(String message) {
		this();
		parse(message); 
	}
	
	/**
	 * Parses the given message into the start line and the headers.
	 *
	 * @param message the message
	 */
	private void parse(String message) {
		int indx = 0;
		int next = -1;
		int length = message.length();
		
		//** parse the request line cmd, uri, http version **//
		next = message.indexOf("\r\n", indx);
		// A message starting with CRLF leaves startLine null, and since indexOf then returns 0, no
		// headers are read either.
		if ( next > 0) {
			startLine = message.substring(indx, next);
			indx = next + "\r\n".length();
		}
		
		while ( indx < length ) {
			// Stops at the blank line that ends the headers, at a line with no name before a
			// colon, or at a last line lacking CRLF, which is dropped.
			if ( (next = message.indexOf("\r\n", indx)) <= 0 )
				break;
			
			String header = message.substring(indx, next);
			int dlim = header.indexOf(':');
			if ( dlim <= 0 ) break;
			
			try {
				// Names are stored trimmed and upper-cased, so getHeader needs upper-case keys; a
				// repeated name keeps its last value.
				String name = header.substring(0, dlim).trim().toUpperCase(Locale.US);
				String value = header.substring(dlim+1, header.length()).trim();
				setHeader(name, value);
			} catch (SsdpException e) {
				Log2.logException("SSDPPacket", e);
			}
			indx = next + "\r\n".length();
		}
	}
	
	/**
	 * Serializes this object and returns a String representation.
	 *
	 * @return the string representation of this object
	 */
	public final String serialize() {
		StringBuilder message;
		
		//** start line **//
		if ( startLine == null ) message = new StringBuilder();
		else message = new StringBuilder(startLine);
		message.append("\r\n");
		
		// HashMap order, so headers may come out in a different order than they were parsed.
		Iterator keyItr = headers.entrySet().iterator();
		while(keyItr.hasNext()) {
			Map.Entry entry = (Map.Entry)keyItr.next();
			// Written as "name:value" with no space after the colon.
			message = message.append((String)entry.getKey()).append(":").append((String)entry.getValue()).append("\r\n");
		}
		
		message = message.append("\r\n");
		return message.toString();
	}

	/**
	 * Gets the value of the given header key.
	 *
	 * @param name the header key
	 * @return the header value, null if not found
	 */
	public final String getHeader(String name) {
		return (String)headers.get(name);
	}
	
	/**
	 * Sets a header with the given name and value as the new header.
	 * 
	 * @param name the name of the header
	 * @param value the value of the header
	 * @throws SsdpException the SSDP exception
	 */
	public final void setHeader(String name, String value) throws SsdpException {
		if ( name == null || name.length() == 0 ) 
			throw new SsdpException("SSDPPacket", SsdpErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");

		headers.put(name, value);
	}

	/**
	 * Gets the start line of this HTTP packet.
	 *
	 * @return the start line
	 */
	public final String getStartLine() {
		return startLine;
	}
	
	/**
	 * Sets the start line of this HTTP packet with the given startLine.
	 *
	 * @param startLine the new start line
	 */
	public final void setStartLine(String startLine) {
		this.startLine = startLine;
	}
}
