/*
 * Sends an HTTP HEAD request with the header "GetContentFeatures.dlna.org: 1" to the given URI and
 * reports the outcome through ContentFeatureBridge.callback along with the request id. The success
 * function is called only for a 200 response that carries a Content-Type header, with that
 * header's value. Any other status sends the status line to the error function, and an exception
 * sends its text there. Each task is built for one request and run on its own thread.
 */
package com.torletro.wonton;

import android.util.Log;

import com.torletro.util.HttpClientFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;

class ContentFeatureTask implements Runnable {

	private static final String LOG_TAG = ContentFeatureTask.class.getSimpleName();
	private ContentFeatureBridge mCallbackTarget = null;
	private int mRequestId = 0;
	private String mURI = null;
	private String mSuccessFunction = null;
	private String mErrorFunction = null;
    
    public ContentFeatureTask(ContentFeatureBridge target, int requestId, 
    		String uri, String successFunction, String errorFunction){
    	mCallbackTarget = target;
		mRequestId = requestId;
		mURI = uri;
		mSuccessFunction = successFunction;
		mErrorFunction = errorFunction;
    }
    
    public void run() {
    	Log.d(LOG_TAG, "mURI = " + mURI);
		String message = null;
		// Holds the name of whichever JavaScript function is chosen below, success or error.
		String errorCallback = "";
		
		//创建HttpClient对象
		HttpClient myHttpClient = HttpClientFactory.createHttpClient();
		//创建请求
		HttpRequestBase myHttpRequest = new HttpHead(mURI);
		myHttpRequest.addHeader("GetContentFeatures.dlna.org", "1");
		try {
			//响应消息
			HttpResponse myHttpResponse = myHttpClient.execute(myHttpRequest);
			//判断请求是否成功
			if(myHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.d(LOG_TAG, "OK");
				
				for (int i = 0; i < myHttpResponse.getAllHeaders().length; i++) {
					Log.d(LOG_TAG, "myHttpResponse.getAllHeaders()[i] = " + myHttpResponse.getAllHeaders()[i]);
				}
				
				if (myHttpResponse.containsHeader("Content-Type")) {
					//("Content-Type: String")
					message = myHttpResponse.getHeaders("Content-Type")[0].toString();
					// Header.toString gives "Content-Type: value"; dropping the first 13
					// characters, the length of "Content-Type:", keeps the leading space, so
					// "Content-Type: audio/mpeg" becomes " audio/mpeg".
					message = message.substring(13, message.length());
					Log.d(LOG_TAG, "message = " + message);
					errorCallback = mSuccessFunction;
				} else {
					Log.d(LOG_TAG, "No ContentFeatures.dlna.org");
					message = "No Content-Type";
					errorCallback = mErrorFunction;
				}
			} else if(myHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				Log.d(LOG_TAG, "NO FOUND");
				message = myHttpResponse.getStatusLine().toString();
				errorCallback = mErrorFunction;
			} else {
				Log.d(LOG_TAG, "error");
				message = myHttpResponse.getStatusLine().toString();
				errorCallback = mErrorFunction;
			}
			mCallbackTarget.callback(errorCallback, mRequestId, message);
		} catch(Exception e) {
			Log.e(LOG_TAG, "[ContentFeatureWorker] Get content feature exception", e);
			mCallbackTarget.callback(mErrorFunction, mRequestId, e.toString());
		}
    }
}
