package com.torletro.mediacloud.event;

import com.torletro.mediacloud.CloudManager;

/**
 * The entity object of failure events.
 */
public final class ErrorEvent extends CloudEvent {
	/**
	 * Constructor
	 * @param source The source which creates this event object.
	 * @param code A status code to identify the event.
	 */
	public ErrorEvent(CloudManager source, int code) {
		// Adds no state; only this class sets an error event apart.
		super(source, code);
	}
}
