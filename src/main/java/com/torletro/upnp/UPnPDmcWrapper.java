/*
 * Exposes UPnP operations to JavaScript through one entry point. callNativeUPnPMethod parses a
 * JSON argument array, and invokeUPnPMethod picks the target object by method name and calls that
 * method by reflection, returning its result as a string. The request, discovery and HTTP server
 * objects all come from one core instance built on the bridge. A failure in parsing, lookup or
 * invocation is printed and yields null.
 */
package com.torletro.upnp;

import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.torletro.bridge.JsBridge;
import com.torletro.common.Releasable;
import com.torletro.dms.json.JsonArray;
import com.torletro.dms.json.JsonException;
import com.torletro.util2.Log2;

/**
 * 
 * A native-Java wrapper to hide the internal implementation of UPnP class.
 * 
 */
public class UPnPDmcWrapper implements Releasable {

	public UPnPDmcCore			mDMC			= null;
	public UPnPHttpServer		mHttpServer  	= null;
	public UPnPDiscovery		mUPnPDiscovery 	= null;
	public UPnPHttpRequest		mUPnPRequest 	= null;

	public UPnPDmcWrapper (JsBridge bridge) {
		mDMC = new UPnPDmcCore(bridge);
		mUPnPRequest = mDMC.mUPnPRequest;
		mUPnPDiscovery = mDMC.mUPnPDiscovery;
		mHttpServer = mDMC.mUPnPDiscovery.m_HttpServer;
	}
	
	public Object getUPnPNativeObj(String name) {
		Object uPnPObj = null;
		
		// Names are matched exactly and case-sensitively; an unlisted name returns null, which
		// invokeUPnPMethod logs and answers with null.
		if (name.equals("sendXmlHttpRequest")		|| name.equals("startPollingRequest")		|| 
			name.equals("stopPollingRequest")		|| name.equals("setDeviceName")) {
			
			uPnPObj = mUPnPRequest;
		
		} else if (name.equals("startDiscovery") 	|| name.equals("stopDiscovery")				|| 
				   name.equals("addDeviceToAliveMonitor")		|| name.equals("removeDeviceFromAliveMonitor")	||
				   name.equals("enableHttpServerCallback")		|| name.equals("enableSSDPNotify")				||
				   name.equals("disableSSDPNotify")) {
			
			uPnPObj = mUPnPDiscovery;
		
		} else if (name.equals("startHttpServer")	|| name.equals("stopHttpServer")) {
			// Reads the server from the discovery object again on each call, so the field follows
			// whatever server that object holds now.
			uPnPObj = mHttpServer = mUPnPDiscovery.m_HttpServer;
		}
		
		return uPnPObj;
	}
	
	/**
	 * Called when the host lets the page go: the SSDP sockets, their threads and the event server
	 * are closed as stopDiscovery does.
	 */
	public void release() {
		try {
			mUPnPDiscovery.stopDiscovery();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public String callNativeUPnPMethod(String name, String args) {
		String result = null;
		
		try {
			JsonArray json = new JsonArray(args);
			int count = json.list.size();
			// An empty array gives null rather than a zero-length array; method.invoke accepts
			// null as the argument array for a method with no parameters.
			Object argArray[] = (count > 0) ? new Object[count] : null;
			for (int i = 0; i < count; i++)
				argArray[i] = json.get(i);

			result = invokeUPnPMethod(name, argArray, count);

		} catch (JsonException je) {
			je.printStackTrace();
		}

		return result;
	}
	
	public String invokeUPnPMethod(String name, Object[] args, int numOfArgs) {
		String result = null;

		Method  method = null;
		Object 	ret = null;
		Object 	uPnPObj = getUPnPNativeObj(name);

		if (uPnPObj != null) {
			try {
				Class[] paramTypes = new Class[numOfArgs];
				for( int i = 0; i < numOfArgs; i++) {
					// Parameter types come from the runtime classes of the parsed JSON values, so
					// getMethod only matches a public method declared with exactly those types;
					// for example, a string argument needs a String parameter, not Object.
					paramTypes[i] = args[i].getClass();
				}
				
				method = uPnPObj.getClass().getMethod(name, paramTypes);
				
			} catch (SecurityException se) {
				se.printStackTrace();
			} catch (NoSuchMethodException nsme) {
				nsme.printStackTrace();
			}
		} else {
			Log2.log("UPnPDMCWrapper", 
					"[invokeUPnPMethod] Cannot find mapped UPnP class! funcName = " + name);
		}

		if (method != null) {
			try {
				ret = method.invoke(uPnPObj, args);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			// A void method or a null return gives a null result; any other value is converted
			// with String.valueOf.
			if (ret != null) {
				result = String.valueOf(ret);
			}
		}

		return result;
	}
}
