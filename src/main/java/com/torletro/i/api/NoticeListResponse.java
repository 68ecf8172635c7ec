package com.torletro.i.api;

import java.util.ArrayList;
import java.util.Collection;

import android.util.Log;

import com.torletro.network2.ResultStatus;
import com.torletro.spark.database.Notice;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Wrapper class for {@link #notices} to be returned to callbacks. */
public class NoticeListResponse extends ApiResponse {
	private static final String tag4 = NoticeListResponse.class.getSimpleName();

	/** The parsed notices from the original JSON response. */
	public Collection notices;
	/** notices total count from the server */
	public long totalCount;

	/** Constructor. */
	public NoticeListResponse() {
	}

	/**
	 * Constructor that parses a notice status list.
	 *
	 * @param entity
	 *            The {@code HttpEntity} response body data.
	 * @throws JSONException
	 *             Thrown if the {@code HttpEntity} response body data could not be parsed due to an
	 *             invalid/non-existent field
	 */
	public NoticeListResponse(HttpEntity entity, Collection resultNoticeList) throws JSONException {
		super(entity);
		// Notices already taken from the cache are put in front, so list positions keep matching
		// offsets into the full list.
		int startRetrive = resultNoticeList.size();
		if (status != ResultStatus.OK) {
			this.notices = null;
			// -1 marks a non-OK response with no notice list.
			totalCount = -1;
		} else {
			final JSONArray jsonArray = json.getJSONArray("notices");
			Log.i(tag4, "notice response : " + jsonArray);
			this.notices = new ArrayList(startRetrive + jsonArray.length());
			if (startRetrive != 0) {
				this.notices.addAll(resultNoticeList);
			}
			// An entry that fails to parse leaves a null in its place, so later entries keep their
			// positions.
			for (int i = 0; i < jsonArray.length(); ++i) {
				try {
					JSONObject obj = (JSONObject) jsonArray.get(i);
					Notice notice = new Notice(obj);
					this.notices.add(notice);
				} catch (final Exception e) {
					this.notices.add(null);
				}
			}
			final long totalCount  = json.getInt("totalCount");
			this.totalCount = totalCount;
		}
	}
}
