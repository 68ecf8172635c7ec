/*
 * Maps numeric error codes to named constants: each constant carries its code, a static table
 * built once at class load indexes every constant by code, and fromCode looks a code up with
 * UNKNOWN as the fallback.
 */
package com.torletro.mediacloud;

import android.util.Log;
import android.util.SparseArray;

public enum CloudError {
	UNKNOWN					(-1),
	NONE					(0),

	// 101 ~ 108
	INVALID_ACCESS_TOKEN	(101),
	INVALID_EMAIL_FORMAT	(102),
	EMAIL_NOT_ACTIVATED		(103),
	EMAIL_NOT_REGISTERED	(104),
	LENGTH_OVER_MAXIMUM		(105),
	ARGUMENT_REQUIRED		(106),
	LENGTH_LOWER_MINIMUM	(107),
	INCORRECT_PASSWORD		(108),

	// 201 ~ 219
	REVISION_OUT_OF_DATE	(201),
	PATH_NOT_EXISTED		(202),
	UPLOAD_FAIL_REVISION	(203),
	STORAGE_EXCEEDED		(204),
	PATH_EXISTED			(205),
	REVISION_LOWER_THAN_START(206),
	FOLDER_DELETED_FAIL_CONTENTS(207),
	UPLOAD_FAIL_PATH_EXISTED (208),
	UPLOAD_FAIL_ID_NOT_EXISTED(213),
	UPLOAD_FAIL_ID_EXPIRED	(214),
	MD5_NOT_MATCH			(215),
	UPLOAD_FAIL_TOTAL_PART_NOT_MATCH(216),
	UPLOAD_FAIL_PART_MISSED	(217),

	UPLOAD_FAIL_STORAGE		(219),

	// 40x
	UPLOAD_FAIL_LICENSE_EXPIRED	(403),

	// 901 ~ 902
	INVALID_ARGUMENT		(901),
	API_UNSUPPORTED			(902),

	// 999
	UNKNOWN_SERVER_ERROR	(999),

	NOT_SIGN_IN				(10101),
	NOT_AUTHORIZE			(10102),
	UNKNOWN_HOST			(10103),
	CONNECTION_TIME_OUT		(10104),
	SOCKET_TIME_OUT			(10105),
	SERVICE_TEMPORARILY_UNAVAILABLE (10106),
	SERVER_REJECTED			(10107),
	REQUEST_EXCEPTION		(10108),

	INTERRUPTED				(10501),

	CANCELLED				(10502),
	;

	private static final String TAG = CloudError.class.getSimpleName();
	/**
	 * Declared before the static block, so it already exists when the block fills it; enum
	 * constants are built first, so values() is complete there.
	 */
	private static SparseArray errorsByCode = new SparseArray();
	static {
		for (CloudError item: CloudError.values()) {
			errorsByCode.put(item.code, item);
		}
	}

	public static CloudError fromCode(int code) {
		CloudError error = (CloudError) errorsByCode.get(code);
		// Codes in the gaps, such as 209 or 218, hit this branch and log a warning, while -1 maps
		// to UNKNOWN directly with no warning.
		if (error == null) {
			Log.w(TAG, "Undocumented error type: " + code);
			error = UNKNOWN;
		}
		return error;
	}

	public final int code;

	public final int getCode() {
		return code;
	}
	CloudError(int code) {
		this.code = code;
	}

}
