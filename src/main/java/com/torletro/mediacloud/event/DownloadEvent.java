package com.torletro.mediacloud.event;

import com.torletro.mediacloud.CloudManager;

/**
 * The entity object of download events.
 */
public final class DownloadEvent extends CloudEvent {
	/**
	 * Constructor
	 * @param source The source which creates this event object.
	 * @param code A status code to identify the event.
	 */
	public DownloadEvent(CloudManager source, int code) {
		// Adds no state; only this class sets a download event apart.
		super(source, code);
	}
}
