package com.torletro.upnp.common;

/**
 * Thrown when a call from the page cannot be carried out, e.g. its argument text does not parse.
 */
public class UPnPException extends Exception {
	/**
	 * Carries only a message; no cause is attached.
	 */
	public UPnPException(String message) {
		super(message);
	}
}
