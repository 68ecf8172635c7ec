/*
 * Lets page script store and read two integer ids through JavaScript-interface methods. Both ids
 * are static, so every instance shares them, and each starts at -1.
 */
package com.torletro.huf4android;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.common.Releasable;

public class PipeIdBridge implements Releasable {
	private static final String TAG = PipeIdBridge.class.getSimpleName();

	/**
	 * A value of -1 means the id was never set or its last value could not be parsed.
	 */
	private static int videoPipeId = -1;
	private static int mainPipeId = -1;

	@Override
	public void release() {
	}

	@JavascriptInterface
	public void setMainPipeId(String id) {
		try {
			// A non-integer string such as "abc", or null, throws NumberFormatException, and the
			// id is reset to -1.
			mainPipeId = Integer.parseInt(id);
		} catch (NumberFormatException nfe) {
			Log.e(TAG, "setMainPipeId with invalid mainPipeID");
			mainPipeId = -1;
		}
		Log.d(TAG, "setMainPipeId: " + mainPipeId);
	}

	@JavascriptInterface
	public int getMainPipeId() {
		Log.d(TAG, "getMainPipeId: " + mainPipeId);
		return mainPipeId;
	}

	@JavascriptInterface
	public void setVideoPipeId(String id) {
		try {
			// The same rule applies as for the main id: any unparsable input leaves -1.
			videoPipeId = Integer.parseInt(id);
		} catch (NumberFormatException nfe) {
			Log.e(TAG, "setVideoPipeId with invalid videoPipeID");
			videoPipeId = -1;
		}
		Log.d(TAG, "setVideoPipeId: " + videoPipeId);
	}

	@JavascriptInterface
	public int getVideoPipeId() {
		Log.d(TAG, "getVideoPipeId: " + videoPipeId);
		return videoPipeId;
	}
}
