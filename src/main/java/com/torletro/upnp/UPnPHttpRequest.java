/*
 * Sends UPnP control, eventing and description requests to network devices and turns their XML
 * replies into JSON strings for a JavaScript bridge. sendXmlHttpRequest maps a SOAP action to the
 * name of the expected response. It then builds a POST, SUBSCRIBE, UNSUBSCRIBE or GET request with
 * headers taken from a JsonBuilder of the action, and hands it, together with a fresh HTTP client,
 * to a RequestTask on a bounded thread pool. The task calls back into xmlRspToJSON or
 * xmlRspToJSON2, which normalise the XML and use reflection to invoke the public method named
 * after the response, such as GetVolumeResponse. A Timer, with its tasks kept by request id,
 * drives repeated polling requests.
 */
package com.torletro.upnp;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.torletro.bridge.JsBridge;
import com.torletro.dms.json.JsonBuilder;
import com.torletro.dms.json.JsonException;
import com.torletro.wonton.DeviceInfo2;
import com.torletro.util2.Log2;

/**
 * HttpRequest
 */
final class UPnPHttpRequest
{

	/**
	 * Set once in the constructor; when it is false, escape rewrites every non-ASCII character as
	 * a numeric character reference.
	 */
	public boolean m_bUTF8; // true when the default charset is UTF-8
	private JsBridge activity;
	private HttpParams httpParams;
	/**
	 * Both timeouts are 30 seconds and reach every client through httpParams in
	 * sendXmlHttpRequest.
	 */
	final int connectTimeout = 30 * 1000;
	final int soTimeout = 30 * 1000;
	
	/**
	 * Static, so every instance and every RequestTask sends the same FriendlyName and MacAddress
	 * headers; the latest setDeviceName or constructor call wins.
	 */
	static String deviceName = "Android";
	static String macAddress = "";

	/**
	 * Created lazily by the first polling request and discarded when the last polling request is
	 * stopped.
	 */
	private Timer pollTimer = null;
	/**
	 * Holds one scheduled TimerTask per request id, so a request id can be polled only once at a
	 * time.
	 */
	private HashMap pollingTasks = new HashMap();
	
	/**
	 * With 10 core threads, 10 maximum threads and a 30-slot queue, up to 10 requests run and 30
	 * wait; the 41st pending submission is rejected and handled in sendXmlHttpRequest.
	 */
	private ThreadPoolExecutor executor = null;
	int corePoolSize = 10;
	int maxPoolSize = 10;
	long keepAliveTime = 10;
	ArrayBlockingQueue workQueue = new ArrayBlockingQueue(30); 

	public UPnPHttpRequest(JsBridge activity)
	{
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
		
		Log2.log("UPnPHttpRequest" , "[UPnPHttpRequest] defaultCharset: " + Charset.defaultCharset());
		// Matches any default charset whose name contains "UTF-8".
		if( Charset.defaultCharset().toString().indexOf("UTF-8") >= 0 ){
			m_bUTF8 = true;
		}else{
			m_bUTF8 = false;
		}
		this.activity = activity;
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		// The bridge must be non-null here; the MAC address is read once and stored in the static
		// field shared with RequestTask.
		macAddress = DeviceInfo2.getMacAddress(this.activity.getActivity());
	}
	
	@Override
    protected final void finalize() 
	{
		// Runs only when the object is garbage-collected; shutdown still lets queued tasks finish
		// but refuses new ones.
		if(executor != null)
		{
			 executor.shutdown();
			 executor = null;	 
		}
	}	

	public final String getTextContent(Node node)
	{
		// Only the first child's value is used, so text split over several child nodes yields only
		// its first piece; xmlStringToDoc normalises documents to merge adjacent text first. A
		// null node raises a NullPointerException inside the try, which is swallowed, so the
		// result is "".
		String nodeValue = "";
		try
		{
			Node currentNode = null;
			if (node.getFirstChild() != null)
			{
				currentNode = node.getFirstChild();
				if (currentNode != null)
				{
					String value = currentNode.getNodeValue();
					nodeValue = value != null ? value : "";
				}
			}
		}
		catch (NullPointerException _e)
		{
		}
		return nodeValue;
	}
	
	public final void startPollingRequest(String requestId,
											String url,
											String method,
											String contentType,
											String action,
											String strParams,
											String callBackFunc,
											String interval )
	{
		Double pollingInterval = 0.0;
		// A second call with an id that is already polling is ignored, and its other arguments are
		// discarded.
		if( !pollingTasks.containsKey(requestId) )
		{
			// new a task that inherit from TimerTask
			RequestPollingTask task = new RequestPollingTask ( this, requestId, url,
											 			method, contentType, action, 
											 			strParams, callBackFunc);			
			
			// The interval is in seconds and may be fractional, e.g. "1.5" gives a 1500 ms period;
			// the first run starts with no delay.
			pollingInterval = Double.parseDouble(interval);
			if( pollTimer == null )
			{
				pollTimer = new Timer("UPnPHttpRequest Timer");			
			}
			// A period below 1 ms after truncation, e.g. interval "0", makes scheduleAtFixedRate
			// throw IllegalArgumentException, so nothing is recorded for that id.
			pollTimer.scheduleAtFixedRate(task, 0, (int)(pollingInterval*1000) );	
			
			// The id is recorded only after scheduling succeeds.
			pollingTasks.put(requestId, task);
		}	
	}
	
	public final void stopPollingRequest(String requestId)
	{
		if( !pollingTasks.isEmpty() )
		{
			if( pollingTasks.containsKey(requestId) )
			{
				TimerTask task = (TimerTask) pollingTasks.get(requestId);				
				task.cancel();
				pollingTasks.remove(requestId);
			}
			// The timer is cancelled only after its last task is removed, which ends the timer
			// thread; the next startPollingRequest creates a new timer.
			if( pollTimer != null && pollingTasks.isEmpty() )
			{
				pollTimer.cancel();	
				pollTimer.purge();		
				pollTimer = null;
			}
		}
	}
	
	public final void setDeviceName(String name)
	{
		// Writes the static field, so the new name affects all instances and all later tasks.
		this.deviceName = name;
	}
	
	public final void sendXmlHttpRequest(	String requestId, String url, String method,
										String contentType, String action, String strParams,
										String callbackName, Boolean bCreateNewThread)
	{
		// Stays null for actions outside the list below; RequestTask then sends an empty payload.
		String actionResponse = null;
		HttpPost httpPostRequest = null;
		JsonBuilder jsonBuilder = null;
		HashMap<String, String> hashMap = new HashMap<String, String>();
		
		try
		{
			// The +1 turns a missing '#' (-1) into 0, which the check below treats as "no action
			// name".
			int actionEvent = action.lastIndexOf("#") + 1;
			// These names are compared case-sensitively here, whereas the request type below is
			// chosen without regard to case.
			if (method.equals("unsubscribe"))
			{
				actionResponse = "UnSubscribeResponse";			
			} else if (method.equals("subscribe")) {

				actionResponse = "SubscribeResponse";
			}
			else
			{
				// should have # in the action
				if (actionEvent > 0)
				{
					// Keeps the text after '#' minus its last three characters, e.g. an action
					// ending in "#GetVolume" followed by three more characters yields "GetVolume".
					String action2 = action.substring(actionEvent, action.length() - 3);
	
					if (action2.equals("GetProtocolInfo") || 
							action2.equals("GetCurrentTransportActions") || 
								action2.equals("X_CL_GetAVTIndex") || 
									action2.equals("X_CL_GetStatusDetail") ||
										action2.equals("Browse") || 
											action2.equals("Search") ||
											action2.equals("GetDeviceDescription") ||
											action2.equals("GetServiceDescription") ||
											action2.equals("GetMediaInfo") ||
											action2.equals("GetTransportInfo") ||
											action2.equals("GetPositionInfo") ||
											action2.equals("GetDeviceCapabilities") ||
											action2.equals("GetTransportSettings") ||
											action2.equals("GetMute") ||
											action2.equals("GetVolume") || 
											action2.equals("GetSearchCapabilities") || 
											action2.equals("GetSortCapabilities") || 
											action2.equals("GetSystemUpdateID") ||
											action2.equals("GetPlaylist") || 
											action2.equals("GetFolderThumbnail") || 
											action2.equals("Play"))
						actionResponse = action2 + "Response";
				}
				
				if (actionResponse != null)
				{
					// The device receives a different action, but the reply is parsed under the
					// original name: GetPlaylist is sent as GetMediaInfo and parsed by
					// GetPlaylistResponse, and GetFolderThumbnail is sent as Browse and parsed by
					// GetFolderThumbnailResponse.
					if (actionResponse.equals("GetPlaylistResponse"))
					{
						// use "getMediaInfo" to process "GetPlaylist"
						action = action.replace("#GetPlaylist", "#GetMediaInfo");
					} else if (actionResponse.equals("GetFolderThumbnailResponse")) {
						// use "Browse" to process "GetFolderThumbnail"
						action = action.replace("#GetFolderThumbnail", "#Browse");
					}
				}
			}
			// Every entry of the builder's map becomes an HTTP header for POST, SUBSCRIBE and
			// UNSUBSCRIBE requests; GET requests get none.
			jsonBuilder = new JsonBuilder(action);
			Iterator it = jsonBuilder.map.keySet().iterator();
	        while (it.hasNext()) 
	        {
	        	currentKey = (String) it.next();
			    Object o = jsonBuilder.map.get(currentKey);
			    // A JsonException stops the copy, and the catch below swallows it, so entries
			    // copied before the failing key are kept and the rest are dropped.
			    if (o == null)
			    {
			    	throw new JsonException("No value for " + currentKey);
			    }
			    String strValue = null;
			    if (o instanceof String)
			    {
			    	strValue = (String)o;
			    }
			    else if (o != null)
			    {
			    	// Non-string values are turned into text with String.valueOf, e.g. an Integer
			    	// 1 becomes "1".
			    	strValue = String.valueOf(o);
			    }
			    if (strValue == null)
			    {
			    	if (o == null)
			    	{
			    		throw new JsonException("Value at " + currentKey + " is null.");
			    	}
			    	else
			    	{
			    		throw new JsonException("Value " + o + " at " + currentKey +
			                    " of type " +
			                    o.getClass().getName() +
			                    " cannot be converted to String");
			    	}
			   	}
			    currentValue = strValue;
	        	hashMap.put(currentKey, currentValue );
	        }
	        
		} catch(JsonException _e) {
		}
        
		// A new client is built for every request and passed to RequestTask, which shuts it down
		// after use.
		DefaultHttpClient httpClient = new DefaultHttpClient(this.httpParams);
		HttpUriRequest httpRequestMethod;
        // The body is strParams encoded as UTF-8, and a CONTENT-TYPE header is added only when
        // contentType is non-empty.
        if (method.equalsIgnoreCase("post"))
		{
        	HttpPost postRequest = new HttpPost(url);
        	try {
        		postRequest.setEntity(new StringEntity(strParams,"UTF-8"));
        		if ( contentType.length() > 0 )
        			postRequest.addHeader("CONTENT-TYPE", contentType);
        		httpPostRequest = postRequest;
        	} catch (java.nio.charset.UnsupportedCharsetException e) {
        		e.printStackTrace();
        	}             		
            iter = hashMap.entrySet().iterator();						
			while(iter.hasNext()){
				currentEntry = (Map.Entry) iter.next();			
				postRequest.addHeader((String) currentEntry.getKey(), (String) currentEntry.getValue());	
			}					
			httpRequestMethod = httpPostRequest;
		} else if(method.equalsIgnoreCase("subscribe")) {
			// SUBSCRIBE and UNSUBSCRIBE carry no body, only the copied headers.
			SubscribeRequest request = new SubscribeRequest(url);
			httpRequestMethod = request;
			iter = hashMap.entrySet().iterator();						
			while(iter.hasNext()){
				currentEntry = (Map.Entry) iter.next();			
				request.addHeader((String) currentEntry.getKey(), (String) currentEntry.getValue());	
			}			
		} else if (method.equalsIgnoreCase("unsubscribe")) {
			UnsubscribeRequest request = new UnsubscribeRequest(url);
			httpRequestMethod = request;
			iter = hashMap.entrySet().iterator();						
			while(iter.hasNext()){
				currentEntry = (Map.Entry) iter.next();			
				request.addHeader((String) currentEntry.getKey(), (String) currentEntry.getValue());	
			}						
		} else {
        	// Any other method string, "get" included, becomes a plain GET without extra headers
        	// or body.
        	httpRequestMethod = new HttpGet(url);
		}
        
        try
        {
	        // execute HttpRequest
	        executor.execute(new RequestTask(this, activity, requestId, httpClient, httpRequestMethod, actionResponse, callbackName));
        }catch(RejectedExecutionException _e){
        	Log2.log("UPnPHttpRequest" , "[sendXmlHttpRequest] Thread pool and waiting queue are full.");
        	// When the pool and its queue are full, either a dedicated thread runs the same task,
        	// or the caller at once receives code "500" with an empty payload.
        	if( bCreateNewThread )
        	{
            	Thread thread = null;	        	
	        	thread = new Thread(new RequestTask(this, activity, requestId, httpClient, httpRequestMethod, actionResponse, callbackName));
	        	thread.setName("HufHttpRequest" + " thread");
	        	thread.start();	       		
        	}else{
        		Log2.log("UPnPHttpRequest" , "[sendXmlHttpRequest] callback error");
        		String[] param = {requestId, "500", ""};
	       		activity.InsertJSFunction(callbackName, param);
        	}
        }
	}

	public final String GetUPnPActionErrorRsp(String xmlStrActionErrorRsp)
	{
		// Reads a SOAP fault body; the element names are looked up by suffix, so any namespace
		// prefix works.
		String strErrorCode, strErrorDescription, strRet="";
		Document domDoc;
		domDoc = xmlStringToDoc(xmlStrActionErrorRsp);
		if( domDoc == null )
		{
			Log2.log("UPnPHttpRequest" , "[GetUPnPActionErrorRsp] domDoc == null!");
			return strRet;			
		} else{	
			String errorCode = getTagNameWithPrefix(domDoc, "errorCode");
			String errorDescription = getTagNameWithPrefix(domDoc, "errorDescription");	
			
			// A missing element yields an empty part, e.g. a fault without errorDescription gives
			// "401 ".
			strErrorCode = getTextContent(domDoc.getElementsByTagName(errorCode).item(0));
			strErrorDescription = getTextContent(domDoc.getElementsByTagName(errorDescription).item(0));
			strRet = strErrorCode + " " + strErrorDescription;
			return strRet;					
		}
	}
	
	public static StringBuilder replaceSB(StringBuilder sb, String toReplace, String replacement, boolean bEndIndexAdd)
	{
	    // Replaces every occurrence of toReplace in place and returns the same builder.
	    int index=0;
	    int toReplaceLen = toReplace.length();
	    int replacementLen = replacement.length();
	     
	    while (true) 
	    {
	        index = sb.indexOf(toReplace, index);
	        if (index < 0) break;
	        sb.replace(index, index + toReplaceLen, replacement);
	        // Avoid infinite if replacement = toReplace
	        // like replace "\r\n" by "\n"
	        if( bEndIndexAdd ){
	            // With true, the search resumes after the inserted text, e.g. "&amp;amp;" becomes
	            // "&amp;". With false it resumes at the same index, so matches formed by the
	            // replacement are also replaced ("&amp;amp;" becomes "&"), and a replacement that
	            // contains toReplace never ends.
	            index += replacementLen;
	        }
	    }
	    return sb;
	}

	public static StringBuilder xmlUnEscape(StringBuilder sb)
	{
		StringBuilder sbInfoTmp = null;

		// replaceSB returns its argument, so the caller's builder is modified, not a copy.
		sbInfoTmp = replaceSB(sb, "&#39;", "'", true);
		replaceSB(sbInfoTmp, "&apos;", "'", true);
		replaceSB(sbInfoTmp, "&lt;", "<", true);
		replaceSB(sbInfoTmp, "&gt;", ">", true);
		replaceSB(sbInfoTmp, "&quot;", "\"", true);
		// "&amp;" is handled last so that escaped entities survive one level, e.g. "&amp;lt;"
		// becomes "&lt;" rather than "<".
		replaceSB(sbInfoTmp, "&amp;", "&", true);

		String strInfoTmp = sbInfoTmp.toString();
		if( strInfoTmp.contains("AVTransportURIMetaData") ){
			String AVTransportURIMetaData = "<AVTransportURIMetaData";
			int valIndex, avTransportURIMetaDataIndex, startIndex, endIndex;
			avTransportURIMetaDataIndex = strInfoTmp.indexOf(AVTransportURIMetaData);
			if ( avTransportURIMetaDataIndex >= 0 ){
				// Offsets are taken from the substring that starts at the tag, so the tag's
				// position is added back when slicing and replacing below.
				valIndex = strInfoTmp.substring(avTransportURIMetaDataIndex).indexOf("val=\"");
				startIndex = valIndex + new String("val=\"").length();
				if ( startIndex >= 0 ){
					// The value is taken to end at the first "\"/>" after the tag start.
					endIndex = strInfoTmp.substring(avTransportURIMetaDataIndex).indexOf("\"/>");
					if( endIndex >= 0 ){
						// HTML-encode the content of the val attribute again
						String strOriginal = strInfoTmp.substring(startIndex+avTransportURIMetaDataIndex, endIndex+avTransportURIMetaDataIndex);
						// The value is embedded metadata that the general unescape above decoded;
						// encoding it again restores its <, >, & and quotes as entities.
						String strReplace = TextUtils.htmlEncode( strOriginal );
						sbInfoTmp.replace(startIndex+avTransportURIMetaDataIndex, endIndex+avTransportURIMetaDataIndex, strReplace);
					}
				}
			}
		}

		return sbInfoTmp;
	}

	public static StringBuilder xmlFormalize(StringBuilder strBd)
	{
		// Works in place, e.g. "a\r\n\tb" becomes "a b": tabs and carriage returns vanish and each
		// newline becomes a space.
		replaceSB(strBd, "\t", "", false);
		replaceSB(strBd, "\r", "", false);
		replaceSB(strBd, "\n", " ", false);
		
		return strBd;
	}
	
	public final String escape(String src)
	{
		// Non-ASCII characters become numeric character references unless the default charset is UTF-8
		if(!m_bUTF8)
		{
			int i;
			char j;
			StringBuffer tmp = new StringBuffer();
			// The capacity is only a hint; a reference such as "&#233;" takes six characters, but
			// longer ones still fit because the buffer grows.
			tmp.ensureCapacity(src.length()*6);
			for (i=0;i<src.length();i++)
			{
				j = src.charAt(i);
				if (j>127)
				{
					// Example: 'é' (code 233) becomes "&#233;"; characters up to 127 are copied
					// unchanged.
					tmp.append("&#"+Integer.toString(j, 10)+";");
				}
				else
					tmp.append(String.valueOf(j));
			}
		
			return tmp.toString();
		}else{
			return src;
		}
	}

	public static Document xmlStringToDoc(String xmlStr)
	{
		Document domDoc = null;
		DocumentBuilder db;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from device responses
		try
		{
			// Turns off external entity loading for device replies; if the parser lacks these
			// features, parsing goes on with its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// the parser does not support these features
		}

		try 
		{
			db = dbf.newDocumentBuilder();
			try
			{
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(xmlStr));
				Document parsedDoc = db.parse(is);
				// normalize merges adjacent text nodes, which getTextContent needs because it
				// reads only the first child.
				parsedDoc.getDocumentElement().normalize();
				// Assigned only after a successful parse, so any failure returns null, and parsers
				// that use the document without checking will then throw.
				domDoc = parsedDoc;
			}
			catch( Exception e)
			{
				Log2.log("UPnPHttpRequest" , "[xmlStringToDoc] Parse XML To DOM Exception: " + e);
			}
		}
		catch( Exception e)
		{
			Log2.log("UPnPHttpRequest" , "[xmlStringToDoc] Parse XML To DOM Exception: " + e);
		}
		return domDoc;
	}
	
	public final String xmlRspToJSON(StringBuilder sbStrActionRsp, String actionResponse, String udn)
	{
		String strJSON = "";
		// An empty body gives "" without any parsing.
		if (sbStrActionRsp.length() == 0)
		{
			return strJSON;
		}

		// Changes the caller's builder, so RequestTask's buffer holds the normalised text
		// afterwards.
		sbStrActionRsp = xmlFormalize(sbStrActionRsp);

		// Only GetPlaylist needs to be unescaped here
		if( actionResponse.equals("GetPlaylistResponse") ){
			sbStrActionRsp = xmlUnEscape(sbStrActionRsp);
		}
		
		Method method = null;
		if (actionResponse == null)
		{
	        Log2.log("UPnPHttpRequest" , "[xmlRspToJSON] strActionRsp == null");
	        return strJSON;
		}
        // handle different param numbers
        try
        {
        	// getMethod sees only public methods, so each parser must be public and take exactly
        	// these parameter types; GetDeviceDescriptionResponse alone also receives the udn.
        	if( actionResponse.equals("GetDeviceDescriptionResponse") )
        	{
        		method = getClass().getMethod(actionResponse, String.class, String.class);
        	}
        	else
        	{
        		method = getClass().getMethod(actionResponse, String.class);
        	}
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			Log2.log("UPnPHttpRequest" , "[xmlRspToJSON] NoSuchMethodException: " + e1);
			e1.printStackTrace();
		}
		if (method != null)
		{
			try
	        {
				if( actionResponse.equals("GetDeviceDescriptionResponse") )
				{
					strJSON = (String) method.invoke(this, sbStrActionRsp.toString(), udn);
				}
				else
				{
					strJSON = (String) method.invoke(this, sbStrActionRsp.toString());
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// Stays "" when no parser is found or the call fails, since every exception is only
		// printed.
		return strJSON;
	}
	
	public final String[] xmlRspToJSON2(StringBuilder sbStrActionRsp, String actionResponse)
	{
		// Default two-element result, returned unchanged when the body is empty or no parser runs.
		String a2StrLA[] = {"",""};
		Log2.log("UPnPHttpRequest" , "[debug][xmlRspToJSON2][1749] "+sbStrActionRsp);
		if (sbStrActionRsp.length() == 0)
		{
			return a2StrLA;
		}

		sbStrActionRsp = xmlFormalize(sbStrActionRsp);		
		
		// Browse and Search are always unescaped so that the DIDL-Lite inside Result becomes real
		// markup for the SAX parser.
		sbStrActionRsp =xmlUnEscape(sbStrActionRsp);
		
		Method method = null;
		if (actionResponse == null)
		{
	        Log2.log("UPnPHttpRequest" , "[xmlRspToJSON] strActionRsp == null");
	        return a2StrLA;
		}
        try
        {
       		// The reflected parser must return String[], as BrowseResponse and SearchResponse do.
       		method = getClass().getMethod(actionResponse, String.class);
		} catch (SecurityException e1) {
			Log2.log("UPnPHttpRequest" , "[xmlRspToJSON] SecurityException: " + e1);
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			Log2.log("UPnPHttpRequest" , "[xmlRspToJSON] NoSuchMethodException: " + e1);
			e1.printStackTrace();
		}
		if (method != null)
		{
			try
	        {
					Log2.log("UPnPHttpRequest" , "[debug][xmlRspToJSON2][1776]  "+ sbStrActionRsp);
					a2StrLA = (String[]) method.invoke(this, sbStrActionRsp.toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return a2StrLA;
	}

	public final String subscribeRspToJSON(String strSID, String strTimeout, String strRspCode){
		
		String strJSON = null;
		// Only the exact code "200" builds JSON; any other code returns null.
		if(strRspCode.equals("200")){	//success
			JsonBuilder jsonBuilder = new JsonBuilder();
			try {
				jsonBuilder.accumulate("SID", strSID);
				jsonBuilder.accumulate("TIMEOUT", strTimeout);
				strJSON = jsonBuilder.toString();
			} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[subscribeRspToJSON] JSONException: " + e);
				e.printStackTrace();
			}		
		}
		return strJSON;
	}
	
//<u:GetFolderThumbnailResponse xmlns:u="urn:schemas-upnp-org:service:ContentDirectory:1">
//      &lt;upnp:albumArtURI dlna:profileID=&quot;JPEG_TN&quot;&gt;http:
//      &lt;/upnp:albumArtURI&gt;
	public final String GetFolderThumbnailResponse(String responseString) 
	{

		JsonBuilder tempJSONBuilder = new JsonBuilder();
		String albumArtURL;
		// Works on escaped text, because xmlRspToJSON does not unescape this action; the URL
		// starts after the first "&gt;" (4 characters) and ends at the escaped closing tag.
		int iAlbumArtURL = responseString.indexOf("&lt;upnp:albumArtURI"); 
		if (iAlbumArtURL > 0){
			int i = responseString.indexOf("&gt;", iAlbumArtURL);
			albumArtURL = responseString.substring(i + 4, responseString.indexOf("&lt;/upnp:albumArtURI&gt;", i));
			try {
				tempJSONBuilder.accumulate("AlbumArtURI", albumArtURL);
			} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetFolderThumbailResponse] JSONException: " + e);
				e.printStackTrace();
				return ""; 
			}
			 
			return tempJSONBuilder.toString();
		}
		
		// Second choice: the text of a res element whose protocol info names the JPEG_TN profile,
		// ending at the escaped "</res>".
		iAlbumArtURL = responseString.indexOf("DLNA.ORG_PN=JPEG_TN;DLNA");
		if (iAlbumArtURL > 0){
			int i = responseString.indexOf("&gt;", iAlbumArtURL);
			albumArtURL = responseString.substring(i + 4, responseString.indexOf("&lt;/res&gt;", i));
			try {
				tempJSONBuilder.accumulate("AlbumArtURI", albumArtURL);
			} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetFolderThumbailResponse] JSONException: " + e);
				e.printStackTrace();
				return ""; 
			}
			return tempJSONBuilder.toString();
		}
		
		
		// Final choice: every container id is accumulated under the key "Container", one per
		// container found.
		for(int searchFrom = 0; ;)
		{
			int iContainer = responseString.indexOf("&lt;container id=\"", searchFrom);
			// 18 is the length of the escaped prefix "&lt;container id=\"", so the id runs from
			// there to the next double quote.
			searchFrom = responseString.indexOf("\"", iContainer + 18);
			if (iContainer >= 0)
			{
				String container = responseString.substring(iContainer + 18, searchFrom);
				try {
					tempJSONBuilder.accumulate("Container", container);
				} catch (JsonException e) {
		        	Log2.log("UPnPHttpRequest" , "[GetFolderThumbailResponse] JSONException: " + e);
			        e.printStackTrace();
					return ""; 
				}
			}
			else
			{
				// The loop ends at the first search that finds no more containers and returns
				// whatever was accumulated.
				return tempJSONBuilder.toString();
			}
		}
	}
	
//<u:GetProtocolInfoResponse xmlns:u="urn:schemas-upnp-org:service:ConnectionManager:1"> 
//  <Sink>http-get:*:audio/mpeg:DLNA.ORG_PS=1,DLNA.ORG_PS=-1,DLNA.ORG_CI=0</Sink> 
//  <Source></Source> 
//</u:GetProtocolInfoResponse> 
	public final String GetProtocolInfoResponse(String xmlSinkSource)
	{
		// Only the first Sink element is read; Source is not included.
		Document doc = xmlStringToDoc(xmlSinkSource);
		String sink = getTextContent(doc.getElementsByTagName("Sink").item(0));
		JsonBuilder j = new JsonBuilder();
		try {
			j.accumulate("Sink", sink);
		} catch (JsonException e) {
        	Log2.log("UPnPHttpRequest" , "[GetProtocolInfoResponse] JSONException: " + e);
			e.printStackTrace();
			return "";
		}	
		return j.toString();
	}
	
//<u:GetCurrentTransportActionsResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> 
//<Actions>PLAY, PAUSE, STOP, SEEK, NEXT, PREVIOUS, X_DLNA_SEEKTIME, X_CL_SELECTUSER</Actions> 
//</u:GetCurrentTransportActionsResponse> 
	public final String GetCurrentTransportActionsResponse(String xmlActions)
	{
		Document doc = xmlStringToDoc(xmlActions);
		// The action list is returned as one comma-separated string, not split.
		String actions = getTextContent(doc.getElementsByTagName("Actions").item(0));
		JsonBuilder j = new JsonBuilder();
		try {
			j.accumulate("Actions", actions);
		} catch (JsonException e) {
        	Log2.log("UPnPHttpRequest" , "[GetProtocolInfoResponse] JSONException: " + e);
			e.printStackTrace();
			return "";
		}	
		return j.toString();
	}
	
//<u:X_CL_GetAVTIndexResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> 
//<AVTIndex>50</AVTIndex>		
//</u:X_CL_GetAVTIndexResponse>
	public final String X_CL_GetAVTIndexResponse(String xmlAVTIndex)
	{
		Document doc = xmlStringToDoc(xmlAVTIndex);
		// The first AVTIndex text is passed on as a string, not a number.
		String AVTIndex = getTextContent(doc.getElementsByTagName("AVTIndex").item(0));
		JsonBuilder j = new JsonBuilder();
		try {
			j.accumulate("AVTIndex", AVTIndex);
		} catch (JsonException e) {
        	Log2.log("UPnPHttpRequest" , "[GetProtocolInfoResponse] JSONException: " + e);
			e.printStackTrace();
			return "";
		}
		return j.toString();
	}
	
//<u:X_CL_GetStatusDetailResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> 
//<X_StatusDetail>Normal;Processing;Idle</X_StatusDetail> 
//</u:X_CL_GetStatusDetailResponse> 
	public final String X_CL_GetStatusDetailResponse(String xmlStatusDetail)
	{
		Log2.log("UPnPHttpRequest" , "[X_CL_GetStatusDetailResponse] xmlStr: "+xmlStatusDetail);		
		Document doc = xmlStringToDoc(xmlStatusDetail);
		// The status text is returned whole, e.g. "Normal;Processing;Idle", without splitting.
		String StatusDetail = getTextContent(doc.getElementsByTagName("X_StatusDetail").item(0));
		JsonBuilder j = new JsonBuilder();
		try {
			j.accumulate("X_StatusDetail", StatusDetail);
		} catch (JsonException e) {
        	Log2.log("UPnPHttpRequest" , "[GetProtocolInfoResponse] JSONException: " + e);
			e.printStackTrace();
			return "";
		}
		return j.toString();
	}
	

	/**
	 * Only elements that belong to the device whose UDN matches udn are used.
	 */
	@SuppressWarnings("unchecked")
	public final String GetDeviceDescriptionResponse(String xmlActions, String udn)
	{
		int i;
		Document doc = xmlStringToDoc(xmlActions);
		JsonBuilder j = new JsonBuilder();
		
		Node deviceContext = null;
		// The device is the parent of the first UDN element whose text equals udn exactly; every
		// field below must have that same parent, so values from embedded devices are skipped.
		NodeList udnList = doc.getElementsByTagName("UDN");
		for (i = 0; i < udnList.getLength(); i++)
		{
			String currentUdn = getTextContent(udnList.item(i));
			if (currentUdn.equals(udn))
			{
				deviceContext = udnList.item(i).getParentNode();
				break;
			}
		}
	
		// Without a matching UDN the result has no fields at all.
		if(deviceContext == null)
		{
			Log2.log("UPnPHttpRequest" , "[GetDeviceDescriptionResponse] no matched udn found");
			return j.toString();
		}

		// Each of these loops takes only the first element directly under the chosen device and
		// escapes its text.
		NodeList friendlyNameList = doc.getElementsByTagName("friendlyName");
		for (i = 0; i < friendlyNameList.getLength(); i++)
		{
			Node currentContext = friendlyNameList.item(i).getParentNode();
			if(deviceContext != currentContext)
				continue;
			try {
				j.accumulate("friendlyName", escape( getTextContent(friendlyNameList.item(i))) );
			} catch (JsonException e) {
				e.printStackTrace();
			}
			break;
		}
		
		NodeList deviceTypeList = doc.getElementsByTagName("deviceType");
		for (i = 0; i < deviceTypeList.getLength(); i++)
		{
			Node currentContext = deviceTypeList.item(i).getParentNode();
			if(deviceContext != currentContext)
				continue;			
			try {
				j.accumulate("deviceType", escape( getTextContent(deviceTypeList.item(i))) );
			} catch (JsonException e) {
				e.printStackTrace();
			}
			break;
		}

		NodeList udnList2 = doc.getElementsByTagName("UDN");
		for (i = 0; i < udnList2.getLength(); i++)
		{
			Node currentContext = udnList2.item(i).getParentNode();
			if(deviceContext != currentContext)
				continue;			
			try {
				j.accumulate("UDN", escape(getTextContent(udnList2.item(i))) );
			} catch (JsonException e) {
				e.printStackTrace();
			}
			break;
		}
		
		NodeList modelNameList = doc.getElementsByTagName("modelName");
		for (i = 0; i < modelNameList.getLength(); i++)
		{
			Node currentContext = modelNameList.item(i).getParentNode();
			if(deviceContext != currentContext)
				continue;			
			try {
				j.accumulate("modelName", escape( getTextContent(modelNameList.item(i))) );
			} catch (JsonException e) {
				e.printStackTrace();
			}
			break;
		}

		NodeList modelNumberList = doc.getElementsByTagName("modelNumber");
		for (i = 0; i < modelNumberList.getLength(); i++)
		{
			Node currentContext = modelNumberList.item(i).getParentNode();
			if(deviceContext != currentContext)
				continue;			
			try {
				j.accumulate("modelNumber", escape( getTextContent(modelNumberList.item(i))) );
			} catch (JsonException e) {
				e.printStackTrace();
			}
			break;
		}
		
		NodeList URLBaseList = doc.getElementsByTagName("URLBase");
		// URLBase is taken from anywhere in the document, not just from the chosen device.
		if( URLBaseList.getLength() > 0 )
		{
			try {
				j.accumulate("URLBase", escape( getTextContent(URLBaseList.item(0))) );
			} catch (JsonException e) {
				e.printStackTrace();
			}			
		}
		
		// Handle only one <icon>.
    	NodeList iconsList = doc.getElementsByTagName("icon");
    	Map iconsMap = new HashMap();
    	if (null != iconsList)		
		{
			String mimetype, width, height, url;
	    	for (i = 0; i < iconsList.getLength(); i++)
			{
	     		// An icon counts only when its grandparent, through iconList, is the chosen
	     		// device.
	     		Node iconContext = iconsList.item(i).getParentNode().getParentNode(); //iconListContext >> deviceContext
	         	if (iconContext == deviceContext)
	        	{
	     	   		NodeList nl = iconsList.item(i).getChildNodes();
	     	   		mimetype = ""; width = ""; height = ""; url = "";
	     	   		for (int k = 0; k < nl.getLength(); ++k)
	     	   		{  
	     	   			String sibling = nl.item(k).getNodeName();
	     	   			String textContent = getTextContent(nl.item(k));
	     	   			if (sibling.equals("mimetype"))
	     	   				mimetype = textContent;
	     	   			else if(sibling.equals("width"))
	     	   				width = textContent;
	     	   			else if(sibling.equals("height"))
	     	   				height = textContent;
	     	   			else if(sibling.equals("url"))
	     	   				url = textContent;
	     	   		}
	     	   				     	   		
	     	   		// A 120x120 PNG is the preferred icon and ends the search, overwriting any
	     	   		// fallback already stored.
	     	   		if (mimetype.equals("image/png") && (width.equals("120")) && (height.equals("120")))
	     	   		{
	     				iconsMap.put("width", width);
	     				iconsMap.put("height", height);		
	     				iconsMap.put("url", url);	
		     	   		//We found we need the icon.
		     	   		break;
	     	   		}
	     	   		else if (iconsMap.isEmpty() && (url.length() > 0) && (width.length() > 0) && (height.length() > 0))
	     	   		{
	     	   			//We buffered one backup copy
	     				iconsMap.put("width", width);
	     				iconsMap.put("height", height);	  
	     				iconsMap.put("url", url);	
	     	   		}
	     	 	}
			}
    	}
		try {
				// When no icon qualifies, "icon" is set to an empty string instead of a map.
				if(!iconsMap.isEmpty())
					j.accumulate("icon", iconsMap);
				else j.accumulate("icon","");
		} catch (JsonException e) {
			e.printStackTrace();
		}
		
		NodeList serviceList = doc.getElementsByTagName("service");
		if (serviceList == null) 
			return j.toString();

        for (i = 0; i < serviceList.getLength(); i++)
 		{
         	Node currentContext = serviceList.item(i).getParentNode().getParentNode(); //serviceList >> serviceListNode >> deviceContext
         	if(deviceContext != currentContext)
         		continue;
			Map serviceMap = new HashMap();
			// The i-th serviceType, controlURL, eventSubURL and SCPDURL of the whole document are
			// paired with the i-th service. This holds only when each service has exactly one of
			// each and no other elements with those names come earlier.
			String serviceType = getTextContent(doc.getElementsByTagName("serviceType").item(i));
			int cutIndex = serviceType.lastIndexOf(':');
			// Drops the version after the last colon, e.g.
			// "urn:schemas-upnp-org:service:AVTransport:1" becomes
			// "urn:schemas-upnp-org:service:AVTransport".
			serviceMap.put("serviceType", serviceType.substring(0, cutIndex));
			serviceMap.put("controlURL", getTextContent(doc.getElementsByTagName("controlURL").item(i)));
			serviceMap.put("eventSubURL", getTextContent(doc.getElementsByTagName("eventSubURL").item(i)));
			serviceMap.put("SCPDURL", getTextContent(doc.getElementsByTagName("SCPDURL").item(i)));

			try {
				// Each matching service adds one map under the same "serviceList" key.
				j.accumulate("serviceList", serviceMap);
			} catch (JsonException e) {
				e.printStackTrace();
			}

		}
	
		return j.toString();
	}	
	
	public final String GetServiceDescriptionResponse(String xmlActions)
	{
		Document doc = xmlStringToDoc(xmlActions);
		JsonBuilder j = new JsonBuilder();

		NodeList actionList = doc.getElementsByTagName("action");
		if (actionList != null)
		{
			// Each action contributes its first child named "name"; actions without one are
			// skipped.
			for (int i = 0; i < actionList.getLength(); i++)
			{
				NodeList nl = actionList.item(i).getChildNodes();
				Node actionNode = null;
				for (int j2 = 0; j2 < nl.getLength(); ++j2)
				{
					String sibling = nl.item(j2).getNodeName();
					if (sibling.equals("name"))
					{
						actionNode = nl.item(j2);
						break;
					}
				}
				if (actionNode != null)
					try {
					j.accumulate("actionList", getTextContent(actionNode));
					} catch (JsonException e) {
						e.printStackTrace();
					}
			}
		}

		return j.toString();
	}

//<u:GetMediaInfoResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> 
//<NrTracks>0</NrTracks> 
//<MediaDuration>0:00:00</MediaDuration> 
//<CurrentURI></CurrentURI> 
//<CurrentURIMetaData></CurrentURIMetaData> 
//<NextURI></NextURI> 
//<NextURIMetaData></NextURIMetaData> 
//<PlayMedium>UNKNOWN</PlayMedium> 
//<RecordMedium>NOT_IMPLEMENTED</RecordMedium> 
//<WriteStatus>NOT_IMPLEMENTED</WriteStatus> 
//</u:GetMediaInfoResponse> 
	public final String GetMediaInfoResponse(String xmlMediaInfo)
	{
		Document doc = xmlStringToDoc(xmlMediaInfo);
		// Finds the response element whatever its namespace prefix; if it is missing, or the parse
		// failed, the result is "".
		NodeList nl = getNodeListByTag(doc, "GetMediaInfoResponse");
		NodeList nl2;
		
		if (nl == null)
			return "";
		
		JsonBuilder j = new JsonBuilder();
		nl2 = nl.item(0).getChildNodes();
		// Every child node is added, so whitespace text between elements appears under "#text"
		// with an empty value, because a text node has no children to read.
		for (int i2 = 0; i2 < nl2.getLength(); ++i2)
 		{
			try {
				// Values are escaped here, so non-ASCII metadata becomes numeric references when
				// the default charset is not UTF-8.
				j.accumulate(nl2.item(i2).getNodeName(), escape(getTextContent(nl2.item(i2))));
			} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetGetMediaInfoResponse] JSONException: " + e);
				e.printStackTrace();				
				}
 		}
		return j.toString();
	}

//<u:GetTransportInfoResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> 
//<CurrentTransportState>NO_MEDIA_PRESENT</CurrentTransportState> 
//<CurrentTransportStatus>OK</CurrentTransportStatus> 
//<CurrentSpeed>0</CurrentSpeed> 
//</u:GetTransportInfoResponse> 
	public final String GetTransportInfoResponse(String xmlTransportInfo)
	{
		Document doc = xmlStringToDoc(xmlTransportInfo);
		NodeList nl = getNodeListByTag(doc, "GetTransportInfoResponse");
		NodeList nl2;
		
		if (nl == null)
			return "";
		
		JsonBuilder j = new JsonBuilder();
		nl2 = nl.item(0).getChildNodes();
		for (int i2 = 0; i2 < nl2.getLength(); ++i2)
 		{
			try {
					// Unlike GetMediaInfoResponse, these values are not passed through escape.
					j.accumulate(nl2.item(i2).getNodeName(), getTextContent(nl2.item(i2)));
			} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetTransportInfoResponse] JSONException: " + e);
				e.printStackTrace();				
			}
 		}
		return j.toString();
	}

//<u:GetPositionInfoResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> 
//<Track>1</Track> 
//<TrackDuration>0:00:00</TrackDuration> 
//<TrackMetaData></TrackMetaData> 
//<TrackURI></TrackURI> 
//<RelTime>0:00:00</RelTime> 
//<AbsTime>0:00:00</AbsTime> 
//<RelCount>2147483647</RelCount> 
//<AbsCount>2147483647</AbsCount> 
//</u:GetPositionInfoResponse> 
	public final String GetPositionInfoResponse(String xmlPositionInfo)
	{
		Document doc = xmlStringToDoc(xmlPositionInfo);
		
		NodeList nl = getNodeListByTag(doc, "GetPositionInfoResponse");
		NodeList nl2;
		
		if (nl == null)
			return "";
		
		JsonBuilder j = new JsonBuilder();
		nl2 = nl.item(0).getChildNodes();
		for (int i2 = 0; i2 < nl2.getLength(); ++i2)
 		{
			try {
				// Position values are escaped like media info, because the track metadata and URI
				// may contain non-ASCII text.
				String tempS = escape(getTextContent(nl2.item(i2)));
				j.accumulate(nl2.item(i2).getNodeName(), tempS);
			} catch (JsonException e) {
				Log2.log("UPnPHttpRequest" , "[GetPositionInfoResponse] JSONException: " + e);
				e.printStackTrace();				
			}
 		}
		return j.toString();
	}

//<u:GetDeviceCapabilitiesResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> 
//<PlayMedia>NONE</PlayMedia> 
//<RecMedia>NOT_IMPLEMENTED</RecMedia> 
//<RecQualityModes>NOT_IMPLEMENTED</RecQualityModes> 
//</u:GetDeviceCapabilitiesResponse> 
	public final String GetDeviceCapabilitiesResponse(String xmlDeviceCapabilities)
	{
		Document doc = xmlStringToDoc(xmlDeviceCapabilities);
		NodeList nl = getNodeListByTag(doc, "GetDeviceCapabilitiesResponse");
		NodeList nl2;
		
		if (nl == null)
			return "";
		
		JsonBuilder j = new JsonBuilder();
		nl2 = nl.item(0).getChildNodes();
		for (int i2 = 0; i2 < nl2.getLength(); ++i2)
 		{
			try {
				// Values are copied unescaped, one entry per child node.
				j.accumulate(nl2.item(i2).getNodeName(), getTextContent(nl2.item(i2)));
			} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetDeviceCapabilitiesResponse] JSONException: " + e);
				e.printStackTrace();				
				}
 		}
		return j.toString();
	}

//<u:GetTransportSettingsResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> 
//<PlayMode>NORMAL</PlayMode> 
//<RecQualityMode>NOT_IMPLEMENTED</RecQualityMode> 
//</u:GetTransportSettingsResponse> 
	public final String GetTransportSettingsResponse(String xmlTransportSettings)
	{
		Document doc = xmlStringToDoc(xmlTransportSettings);
		NodeList nl = getNodeListByTag(doc, "GetTransportSettingsResponse");
		NodeList nl2;
		
		if (nl == null)
			return "";
		
		JsonBuilder j = new JsonBuilder();
		nl2 = nl.item(0).getChildNodes();
		for (int i2 = 0; i2 < nl2.getLength(); ++i2)
 		{
			try {
					// Same pattern as GetTransportInfoResponse: child name to raw text.
					j.accumulate(nl2.item(i2).getNodeName(), getTextContent(nl2.item(i2)));
			} catch (JsonException e) {			
	        	Log2.log("UPnPHttpRequest" , "[GetTransportSettingsResponse] JSONException: " + e);					
				e.printStackTrace();				
			}
 		}
		return j.toString();
	}

//<u:GetMuteResponse xmlns:u="urn:schemas-upnp-org:service:RenderingControl:1"> 
//  <CurrentMute>0</CurrentMute> 
//</u:GetMuteResponse> 
	public final String GetMuteResponse(String xmlMuteResponse)
	{
		Document doc = xmlStringToDoc(xmlMuteResponse);
		// Only the first CurrentMute element is read, as a string such as "0".
		String currentMute = getTextContent(doc.getElementsByTagName("CurrentMute").item(0));
		JsonBuilder j = new JsonBuilder();
		try {
			j.accumulate("CurrentMute", currentMute);
		} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetMuteResponse] JSONException: " + e);
			e.printStackTrace();
		}
		return j.toString();
	}	

//<u:GetVolumeResponse xmlns:u="urn:schemas-upnp-org:service:RenderingControl:1"> 
//  <CurrentVolume>6</CurrentVolume> 
//</u:GetVolumeResponse> 
	public final String GetVolumeResponse(String xmlVolumeResponse)
	{
		Document doc = xmlStringToDoc(xmlVolumeResponse);
		// The volume is passed on as text, e.g. "6", without numeric conversion.
		String currentVolume = getTextContent(doc.getElementsByTagName("CurrentVolume").item(0));
		JsonBuilder j = new JsonBuilder();
		try {
			j.accumulate("CurrentVolume", currentVolume);
		} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetVolumeResponse] JSONException: " + e);
			e.printStackTrace();
		}
		return j.toString();
	}	
	
//<u:GetSearchCapabilitiesResponse xmlns:u="urn:schemas-upnp-org:service:ContentDirectory:1"> 
//  <SearchCaps>dc:title,upnp:artist,upnp:album,upnp:date,upnp:class</SearchCaps> 
//</u:GetSearchCapabilitiesResponse> 
	public final String GetSearchCapabilitiesResponse(String xmlSearchCapabilities)
	{
		Document doc = xmlStringToDoc(xmlSearchCapabilities);
		// The capability list stays one comma-separated string.
		String searchCaps = getTextContent(doc.getElementsByTagName("SearchCaps").item(0));
		JsonBuilder j = new JsonBuilder();
		try {
			j.accumulate("SearchCaps", searchCaps);
		} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetSearchCapabilitiesResponse] JSONException: " + e);
			e.printStackTrace();
		}
		return j.toString();
	}	

//<u:GetSortCapabilitiesResponse xmlns:u="urn:schemas-upnp-org:service:ContentDirectory:1"> 
//  <SortCaps>dc:title,upnp:artist,upnp:album,upnp:date,upnp:class</SortCaps> 
//</u:GetSortCapabilitiesResponse> 
	public final String GetSortCapabilitiesResponse(String xmlSortCapabilities)
	{
		Document doc = xmlStringToDoc(xmlSortCapabilities);
		// Same as the search capabilities: one unsplit string.
		String sortCaps = getTextContent(doc.getElementsByTagName("SortCaps").item(0));
		JsonBuilder j = new JsonBuilder();
		try {
			j.accumulate("SortCaps", sortCaps);
		} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetSortCapabilitiesResponse] JSONException: " + e);
			e.printStackTrace();
		}
		return j.toString();
	}	

//<u:GetSystemUpdateIDResponse xmlns:u="urn:schemas-upnp-org:service:ContentDirectory:1"> 
//  <Id>1</Id> 
//</u:GetSystemUpdateIDResponse> 
	public final String GetSystemUpdateIDResponse(String xmlgetSystemUpdateID)
	{
		Document doc = xmlStringToDoc(xmlgetSystemUpdateID);
		// Reads the first element named exactly "Id"; a prefixed name would not match.
		String Id = getTextContent(doc.getElementsByTagName("Id").item(0));
		JsonBuilder j = new JsonBuilder();
		try {
			j.accumulate("Id", Id);
		} catch (JsonException e) {
	        	Log2.log("UPnPHttpRequest" , "[GetSystemUpdateIDResponse] JSONException: " + e);
			e.printStackTrace();
		}
		return j.toString();
	}
	
//<s:Envelope s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/" xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"> 
// <s:Body> 
//  <u:SearchResponse xmlns:u="urn:schemas-upnp-org:service:ContentDirectory:1"> 
//   <Result>&lt;DIDL-Lite xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/" xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" &gt;&lt;container id="0"	 parentID="-1" restricted="1" childCount="1"&gt;&lt;dc:title&gt;test&lt;/dc:title&gt;&lt;upnp:class&gt;object.container.storageFolder&lt;/upnp:class&gt;&lt;/container&gt;&lt;/DIDL-Lite&gt;</Result> 
//   <NumberReturned>1</NumberReturned> 
//   <TotalMatches>1</TotalMatches> 
//   <UpdateID>68</UpdateID> 
//  </u:SearchResponse> 
// </s:Body> 
//</s:Envelope>	
	public final String[] SearchResponse(String xmlBrowse)
	{
		// Search replies have the same DIDL structure as Browse replies and share its parser.
		return BrowseResponse(xmlBrowse);
	}

	// The DIDL-Lite part of the playlist is parsed like a Browse result.
	public final String GetPlaylistResponse(String xmlPlaylist)
	{
		String result = "";
		int start = xmlPlaylist.indexOf("<DIDL-Lite");
		int end = xmlPlaylist.lastIndexOf("</DIDL-Lite>");
		// Both tags must be found after position 0; otherwise the result is "".
		if( start > 0 && end > 0 ){
			xmlPlaylist = xmlPlaylist.substring(start, end+12); //+12 is the length of "</DIDL-Lite>"
			// Only the second element of the Browse result is returned.
			return BrowseResponse(xmlPlaylist)[1];
		}else {
			return result;
		}
	}

	public final String[] BrowseResponse(String xmlBrowse)
	{
		try {
			//create a SAXParser
		    SAXParser saxParser;
			// A new SAX parser and handler are made per call, so concurrent workers do not share
			// parse state.
			saxParser = SAXParserFactory.newInstance().newSAXParser();
			//get a new instance of parseHandler
			DidlSaxHandler browseHandler = new DidlSaxHandler();
			//parse the xml
			saxParser.parse(new InputSource(new StringReader(xmlBrowse)), browseHandler);
			//get the results
			browseHandler.getResults();
			Log2.log("UPnPHttpRequest" , "[debug][BrowseResponse] "+browseHandler.getResults()[1]);	
			// The handler's two-string result goes directly to RequestTask as the third and fourth
			// callback arguments.
			return browseHandler.getResults();
		} catch (IOException e) {
			Log2.log("UPnPHttpRequest" , "Loading XML Error: " + e.getMessage());
		} catch (SAXException e) {
			Log2.log("UPnPHttpRequest" , "Parsing XML Error: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			Log2.log("UPnPHttpRequest" , "Parsing Configuration Error: " + e.getMessage());
		}
		// Parse failures give two empty strings, which have the same shape as a normal result.
		return new String[]{"",""};
	}

	/**
	 * Returns the first node name, searched depth-first, that ends with tag,
	 * including any namespace prefix (e.g. ns2:soapSerializer for soapSerializer).
	 */
	public final String getTagNameWithPrefix(Node node, String tag)
	{
		// Matches by suffix, so "u:errorCode" and "errorCode" both match "errorCode", as does any
		// longer name ending in it; the depth-first search returns the first such name.
		if (node.getNodeName().length() >= tag.length())
		{
			String s = node.getNodeName();
			if( s.substring(s.length() - tag.length(), s.length()).equals(tag) )
				return s;
		}
		
		if (node.hasChildNodes())
		{
			NodeList nl = node.getChildNodes();
			for (int i = 0; i < nl.getLength(); ++i)
			{
				String s = getTagNameWithPrefix(nl.item(i), tag);
				if (s.length() > 0)
					return s;
			}
		}
		return "";
	}
	
	public final String getTagNameWithPrefix(Document domDoc, String tag)
	{
		// A null document or an empty tag gives "", which callers treat as "not found".
		if (domDoc == null || tag.length() == 0)
		{
			Log2.log("UPnPHttpRequest", "[getTagNameWithPrefix] domDoc == null!");
			return "";
		}
		NodeList nl = domDoc.getChildNodes();
		for (int i = 0; i < nl.getLength(); ++i)
		{
			String s = getTagNameWithPrefix(nl.item(i), tag);
			if (s.length() > 0)
				return s;
		}
		return "";
	}
	
	public final NodeList getNodeListByTag(Document domDoc, String tag)
	{
		NodeList nl;
		if (domDoc == null || tag == null || tag.length() == 0)
		{
			Log2.log("UPnPHttpRequest", "[getNodeListByTag] Skip! " + ((domDoc == null)? "domDoc: null" : "") + ", tag: " + tag);
			return null;
		}
		// Tries the common prefixes "u:" and "m:" first, then any prefix found by suffix search;
		// null means no such element.
		nl = domDoc.getElementsByTagName("u:" + tag);
		if (nl.getLength() == 0)
		{	
			nl = domDoc.getElementsByTagName("m:" + tag);	
			if (nl.getLength() == 0)
			{
				tag = getTagNameWithPrefix(domDoc, tag);
				if (tag.length() == 0) 
				{
					return null;
				}					
				nl = domDoc.getElementsByTagName(tag);
				if (nl.getLength() == 0) 
				{
					return null;
				}				
			}
		}
		return nl;
	}

	
	/**
	 * Scratch state for sendXmlHttpRequest's header loops; these fields live on the instance, so
	 * every call on this object shares them.
	 */
	private String currentKey;
	private String currentValue;
	private Iterator iter;	
	private Map.Entry currentEntry;
					
	
}
