package com.torletro.i.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Max id and last-modified time of the notices on the server.
 */
public final class NoticeStatus {
	/** The maximum notice id */
	public final long maxId;
	/** The last modified time of notices */
	public final long lastModified;

	/**
	 * Constructor to parse from JSON the status.
	 *
	 * @param json
	 *            JSON object containing the status
	 * @throws JSONException
	 *             Thrown if the internal portion of {@code json} could not be parsed due to an
	 *             invalid/non-existent field
	 */
	public NoticeStatus(JSONObject json) throws JSONException {
		// Both fields are required; a missing or non-numeric one throws JSONException.
		maxId = json.getLong("maxId");
		lastModified = json.getLong("lastModified");
	}
}
