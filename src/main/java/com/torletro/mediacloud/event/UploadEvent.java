package com.torletro.mediacloud.event;

import com.torletro.mediacloud.CloudManager;

/**
 * The entity object of upload events.
 */
public class UploadEvent extends CloudEvent {
	/**
	 * Constructor
	 * @param source The source which creates this event object.
	 * @param code A status code to identify the event.
	 */
	public UploadEvent(CloudManager source, int code) {
		// Not final and adds no state, so subclasses may extend it.
		super(source, code);
	}
}
