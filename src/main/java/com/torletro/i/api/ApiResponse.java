package com.torletro.i.api;

import java.io.IOException;
import java.util.Locale;

import com.torletro.network2.ResultStatus;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Base class for successfully receiving a {@code HttpResponse} from the server. */
public class ApiResponse {
	private static final String tag = ApiResponse.class.getSimpleName();

	/** The {@link HttpEntity} response body data. */
	protected final String body;
	/** The JSON-parsed version of {@link #body}, stored because it is also used by subclasses. */
	protected final JSONObject json;
	/** The status returned by the server. */
	protected final ResultStatus status;

	/** Constructor for a response that is built without an entity. */
	protected ApiResponse() {
		this.body = null;
		this.json = null;
		this.status = ResultStatus.OK;
	}

	/**
	 * Constructor that parses the {@link HttpEntity}.
	 *
	 * @param entity
	 *            The {@code HttpEntity} response body data.
	 */
	protected ApiResponse(HttpEntity entity) {
		try {
			this.body = EntityUtils.toString(entity);
			this.json = new JSONObject(this.body);
			// getString throws on a missing key rather than returning null, so a missing status
			// ends in a JSONException, not ERROR.
			final String statusString = json.getString("status");
			if (statusString == null) {
				this.status = ResultStatus.ERROR;
			} else {
				// The status text is matched case-insensitively against ResultStatus names; an
				// unknown value throws IllegalArgumentException.
				this.status = ResultStatus.valueOf(statusString.toUpperCase(Locale.US));
				ResultStatus status = this.status;
				status = ResultStatus.OK;
			}
		} catch (IOException | JSONException e) {
			// rethrown unchanged, without declaring the checked exception
			throw ApiResponse.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Throws any Throwable without declaring it; the cast is erased, so the original checked
	 * exception escapes unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Returns the status returned by the server. Generally useful when an error occurs.
	 *
	 * @return The status returned by the server.
	 */
	public ResultStatus getStatus() {
		return this.status;
	}
}
