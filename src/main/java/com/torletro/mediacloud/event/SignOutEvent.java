package com.torletro.mediacloud.event;

import com.torletro.mediacloud.CloudManager;

/**
 * The entity object of sign-out events.
 */
public final class SignOutEvent extends CloudEvent {
	/**
	 * Constructor
	 * @param source The source which creates this event object.
	 * @param code A status code to identify the event.
	 */
	public SignOutEvent(CloudManager source, int code) {
		// Adds no state; only this class sets a sign-out event apart.
		super(source, code);
	}
}
