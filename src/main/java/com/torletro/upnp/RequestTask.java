/*
 * Runs one prepared UPnP HTTP request on a worker thread and reports the outcome to the JavaScript
 * side through the bridge. Each report is a string array that starts with the request id and a
 * status code. After adding the device-name and MAC headers and executing the request, it chooses
 * a parser on the owning UPnPHttpRequest from the expected response action: subscription headers,
 * DIDL results for Browse or Search, device descriptions, or generic action replies. Failures
 * before any response exists are reported with code 9999. The finally block closes the request and
 * the client and clears the fields, so an instance cannot be run a second time.
 */
package com.torletro.upnp;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;

import com.torletro.bridge.JsBridge;
import com.torletro.util2.Log2;

final class RequestTask implements Runnable{
	/**
	 * The owning request manager; its parsing methods turn the response body into the JSON
	 * payload.
	 */
	final UPnPHttpRequest outer;
	JsBridge activity;
	String requestId;
	/**
	 * A client created for this request alone; it is shut down when run ends.
	 */
	HttpClient httpClient;
	HttpUriRequest request;
	/**
	 * Name of the expected response element, such as "BrowseResponse"; null when the action was
	 * not recognised, which leads to an empty payload below.
	 */
	String action;
	String callbackName;
	
	public RequestTask(UPnPHttpRequest _outer, JsBridge _activity, String _requestId, 
			HttpClient _httpClient, HttpUriRequest _request, String _action, String _callbackName )
	{
		outer = _outer;
		activity = _activity;
		requestId = _requestId;
		httpClient = _httpClient;
		request = _request;
		action = _action;
		callbackName = _callbackName;
	}
	
	public final void run() 
	{
		HttpResponse response = null;
		try{
            // Both values are static fields of UPnPHttpRequest, so every task sends whatever name
            // and MAC were set last.
            request.addHeader("FriendlyName", UPnPHttpRequest.deviceName);
            request.addHeader("MacAddress", UPnPHttpRequest.macAddress);
	        
			try
			{
				// A SocketException is only logged and leaves response null, so the check below
				// reports it as "send http request fail" with code 9999.
				response = httpClient.execute(request);
			}catch (SocketException e) {
			  			Log2.log("UPnPHttpRequest" , "[run] SocketException = " + e.getMessage());
			}	
		if (response == null)
		{
			String[] param = {requestId, "9999", "send http request fail"};
			activity.InsertJSFunction(callbackName, param);
			return;
		}
		String statusCode = String.valueOf(response.getStatusLine().getStatusCode());
		// Integer division selects every 2xx code, e.g. 204 / 100 = 2, while 302 / 100 = 3 falls
		// through to the generic error branch.
		if (Integer.valueOf(statusCode) / 100 == 2)
		{
			// Reserve 10% more capacity for later replacements
			String strActionRsp = EntityUtils.toString(response.getEntity(), "utf-8");
			// Example: a 1000-character body gives a builder with a capacity of 1100.
			StringBuilder sbStrActionRsp = new StringBuilder( (int) (strActionRsp.length() * 1.1) );
			sbStrActionRsp.append( strActionRsp );
			
			// Workaround for the CTT "7.3.17.2 DMS" server: drop its dlnaManaged attribute
			if (action!= null && (action.equals("BrowseResponse")))
			{
				if (response.containsHeader("Server") && (response.getHeaders("Server")[0].toString().equals("Server: 7.3.17.2 DMS")))
				{
					sbStrActionRsp = UPnPHttpRequest.replaceSB(sbStrActionRsp, "dlna:dlnaManaged=\"00000003\"", "", false); 
					Log2.log("UPnPHttpRequest" , "[HufHttpRequest][run] This CTT 7.3.17.2 Server");
				}
			}								
			//subscribe
			String SID = "", TIMEOUT = "";
			if (action!= null && (action.equals("SubscribeResponse")))
			{				
				SID = response.getFirstHeader("SID").getValue();																
				TIMEOUT = response.getFirstHeader("TIMEOUT").getValue();
				// Drops the first seven characters of the header value, e.g. "Second-1800" becomes
				// "1800".
				TIMEOUT = TIMEOUT.substring(7);
			}								
			
			
			// A null action or PlayResponse skips parsing and goes to the else branch, which sends
			// an empty payload.
			if (action!= null && (!action.equals("PlayResponse")))	
			{
				if (action.equals("SubscribeResponse"))
				{
					// subscribeRspToJSON returns null unless the code is exactly "200", so a 2xx
					// code such as 204 sends a null payload.
					String[] param = {requestId, statusCode, outer.subscribeRspToJSON(SID, TIMEOUT, statusCode)};
					activity.AddJSFunction(callbackName, param);
					return;	
				} else if(action.equals("UnSubscribeResponse")) {
					String[] param = {requestId, statusCode, ""};
					activity.AddJSFunction(callbackName, param);
					return;						
				} else if (action.equals("BrowseResponse") || action.equals("SearchResponse")) {
            		// For Browse and Search the parser returns two strings, and they become the
            		// third and fourth callback arguments.
            		String[] param = outer.xmlRspToJSON2(sbStrActionRsp, action);
					String[] param2 = {requestId, statusCode, param[0], param[1]};
					activity.InsertJSFunction(callbackName, param2);
					return;
				}								
				//JSON
				else if (action.equals("GetDeviceDescriptionResponse"))
				{
					// Example: requestId "uuid:1234-ab:8080" gives udn "uuid:1234-ab", the text
					// from "uuid:" up to the next colon after it.
					int udnIndex = requestId.indexOf("uuid:");
					int portIndex = requestId.indexOf(":", udnIndex + 5);				
					String udn = requestId.substring(udnIndex, portIndex);
					String[] param = {requestId, statusCode, outer.xmlRspToJSON(sbStrActionRsp, action, udn)};
					activity.InsertJSFunction(callbackName, param);
				}
				else 
				{
					String[] param = {requestId, statusCode, outer.xmlRspToJSON(sbStrActionRsp, action, "")};
					activity.InsertJSFunction(callbackName, param);
				}		
			}
			else
			{
				String[] param = {requestId, statusCode, ""};
				activity.InsertJSFunction(callbackName, param);
			}
		} else if(statusCode.equals("500")) //UPnP Error
		{
			// A 500 body is read as a SOAP fault and reduced to "code description", e.g. "401
			// Invalid Action".
			String strInfo = EntityUtils.toString(response.getEntity());
			String strError = outer.GetUPnPActionErrorRsp(strInfo);
			String[] param = {requestId, statusCode, strError};
			activity.InsertJSFunction(callbackName, param);
			return;	
		}else //other HTTP response error
		{
			// The payload is the status line text, e.g. "HTTP/1.1 404 Not Found".
			String[] param = {requestId, statusCode, String.valueOf(response.getStatusLine())};
			activity.InsertJSFunction(callbackName, param);
			return;						
		}
	}catch(ClientProtocolException e){
		e.printStackTrace();
		String excode = "9999";
		String exinfo = "ClientProtocolException";
		String[] param = {requestId, excode, exinfo};
		activity.InsertJSFunction(callbackName, param);
	}catch(HttpHostConnectException e){		
		String excode = "9999";
		String exinfo = "HttpHostConnectException";
		String[] param = {requestId, excode, exinfo};
		activity.InsertJSFunction(callbackName, param);			
	}catch(IllegalStateException e){		
		String excode = "9999";
		String exinfo = "IllegalStateException";
		String[] param = {requestId, excode, exinfo};
		activity.InsertJSFunction(callbackName, param);			
	}catch(IOException e){
		e.printStackTrace();	
		String excode = "9999";
		String exinfo = "IOException";
		String[] param = {requestId, excode, exinfo};
		activity.InsertJSFunction(callbackName, param);
	}catch(Exception e){
		e.printStackTrace();	
		String excode = "9999";
		String exinfo = "Exception";
		String[] param = {requestId, excode, exinfo};
		activity.InsertJSFunction(callbackName, param);
	}finally{
	
	   
		// The finally block runs on every path, including the early returns above.
		if(request != null) {	
			request.abort();
			request=null;
		}

		// Shutting down the manager is possible only because this client is not shared with any
		// other request.
		httpClient.getConnectionManager().shutdown();				
		httpClient=null;
		requestId = null;
		action = null;
		callbackName = null;	
	}
	
	}
	
	

}
