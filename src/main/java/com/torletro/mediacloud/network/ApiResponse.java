package com.torletro.mediacloud.network;

import android.util.Log;

import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
	
	private static final String TAG = ApiResponse.class.getSimpleName();
	
	/**
	 * The JSONObject resulted by the response. If any error occurred so that a valid JSON object
	 * cannot be created, this object must be a null value.
	 */
	public JSONObject json;
	
	/**
	 * The CloudException to describe the error whether it existed before the request is sent out or
	 * triggered server side. If there is no error, it should be a null value.
	 */
	public CloudException error;
	
	/**
	 * Whether the response is recognized as successful or not.
	 * The response is a success when its 'status' item equals "success". Otherwise the
	 * corresponding {@link CloudException} error is carried with this response to indicate
	 * error code and error message. If the status cannot be read, the value stays true.
	 */
	public boolean success = true;
	
	/**
	 * Constructor
	 * @param err The error information to form a failed API response.
	 */
	public ApiResponse(CloudException err) {
		// json stays null; error carries the cause.
		this.success = false;
		this.error = err;
	}
	
	/**
	 * Constructor
	 * @param json The JSON object which is the result of a request sent to the Cloud.
	 */
	public ApiResponse(JSONObject json) {
		// A null json throws NullPointerException at getString, and that exception is not caught
		// here.
		this.json = json;
		try {
			success = (json.getString("status").equals("success"));
			if (!success) {
				// If errorCode or errorMessage is missing, the catch below leaves success false
				// and error null.
				int errorCode = json.getInt("errorCode");
				CloudError errorObj = CloudError.fromCode(errorCode);
				String msg = json.getString("errorMessage");
				this.error = new CloudException(errorObj, msg);
				Log.e(TAG, "Cloud server said error occurred: [" + errorCode + "] " + msg);
				// An unmapped code still yields a CloudException; it is only logged as undefined.
				if (CloudError.UNKNOWN == errorObj) {
					Log.w(TAG, "Error code is undefined in spec: " + errorCode);
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "Cannot recognize request result is successful or not.");
			Log.d(TAG, "> JSON: " + json.toString());
		}
	}

}
