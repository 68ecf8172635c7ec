package com.torletro.i.api;

import com.torletro.network2.ResultStatus;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeStatusResponse extends ApiResponse {
	private final String tag2 = NoticeStatusResponse.class.getName();

	/** The parsed {@link NoticeStatus} from the original JSON response. */
	public NoticeStatus noticeStatus;

	/**
	 * Constructor that parses a notice status.
	 *
	 * @param entity
	 *            The {@code HttpEntity} response body data.
	 * @throws JSONException
	 *             Thrown if the {@code HttpEntity} response body data could not be parsed due to an
	 *             invalid/non-existent field
	 */
	public NoticeStatusResponse(HttpEntity entity) throws JSONException {
		super(entity);
		// noticeStatus stays null on a non-OK status.
		if (status != ResultStatus.OK) {
			noticeStatus = null;
		} else {
			// A missing noticeStatus object throws out of the constructor, while a malformed inner
			// object only leaves noticeStatus null.
			JSONObject status = json.getJSONObject("noticeStatus");
			try {
				noticeStatus = new NoticeStatus(status);
			} catch (Exception e) {
				noticeStatus = null;
			}
		}
	}
}
