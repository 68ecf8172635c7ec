package com.torletro.mediacloud.event;

import com.torletro.mediacloud.CloudManager;

/**
 * The sync event sent when a sync finds the local cache already up to date.
 */
public final class SyncUpToDateEvent extends SyncEvent {
	/**
	 * Constructor
	 * @param source The source which creates this event object.
	 * @param code The id of the signed-in user.
	 */
	public SyncUpToDateEvent(CloudManager source, int code) {
		// The user id is passed through unchanged as the SyncEvent code.
		super(source, code);
	}
}
