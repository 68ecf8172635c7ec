/*
 * Exposes to JavaScript a request that runs ContentFeatureTask on a new thread and later reports
 * the result by calling a named JavaScript function through JsBridge, with the request id and a
 * message.
 */
package com.torletro.wonton;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.bridge.JsBridge;
import com.torletro.common.Releasable;

public class ContentFeatureBridge implements Releasable {
	private final static String LOG_TAG = ContentFeatureBridge.class.getSimpleName();
	
	private JsBridge jsCallback = null;
	
	public ContentFeatureBridge(JsBridge jsCallback) {
		this.jsCallback = jsCallback;
	}
    
	@Override
    public void release(){
    	jsCallback = null;
    }
	
	@JavascriptInterface
	public String getContentFeature(int requestId, String uri, String successCallback, String errorCallback) {
		ContentFeatureTask task = new ContentFeatureTask(this, requestId, uri, successCallback, errorCallback);
		new Thread(task).start();
		return String.valueOf(requestId);
	}
	
	/**
	 * Runs on the task's worker thread. The bridge is copied to a local first, so a release in
	 * between gives either the old bridge or a silent return.
	 */
	public void callback(String functionName, int requestId, String message) {
    	Log.e(LOG_TAG, "onJSCallback = " + functionName);
    	JsBridge bridge = jsCallback;
    	if (bridge == null) {
    		return;
    	}
    	String[] args = {String.valueOf(requestId), message};
    	bridge.CallJSFunction(functionName, args);
    }
}
