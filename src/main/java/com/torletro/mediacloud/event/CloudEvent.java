package com.torletro.mediacloud.event;

import com.torletro.mediacloud.CloudManager;

import java.util.EventObject;

/**
 * Generic definition of a Cloud event
 */
public abstract class CloudEvent extends EventObject {
	
	public final int code;
	
	/**
	 * Constructor
	 * @param source The source which creates this event object.
	 * @param code A status code to identify the event.
	 */
	public CloudEvent(CloudManager source, int code) {
		// EventObject keeps the source, but getSource() returns it typed as Object.
		super(source);
		this.code = code;
	}
	
}
