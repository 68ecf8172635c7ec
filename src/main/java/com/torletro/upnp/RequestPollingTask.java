package com.torletro.upnp;

import java.util.TimerTask;

/**
 * Sends the same request again at each run of the polling timer, until stopPollingRequest cancels it.
 */
final class RequestPollingTask extends TimerTask
{
	final UPnPHttpRequest outer;
	/**
	 * These fields are not final; each run sends whatever values they hold at that moment.
	 */
	String requestId;
	String url;
	String method;
	String contentType;
	String action;
	String strParams;
	String callBackFunc;

	RequestPollingTask(UPnPHttpRequest _outer, String _requestId, String _url, String _method,
			String _contentType, String _action, String _strParams, String _callBackFunc)
	{
		outer = _outer;
		requestId = _requestId;
		url = _url;
		method = _method;
		contentType = _contentType;
		action = _action;
		strParams = _strParams;
		callBackFunc = _callBackFunc;
	}

	/**
	 * Runs on the Timer's single thread, so a slow request delays the later runs of that timer.
	 */
	public final void run()
	{
		// No extra thread for a poll: when the pool is full, the page is told 500 for this run.
		outer.sendXmlHttpRequest(requestId, url, method, contentType, action, strParams, callBackFunc, Boolean.FALSE);
	}
}
