/*
 * Gives JavaScript one entry point that takes a function name and a JSON array of arguments. It
 * unpacks the array into an object array and calls the public method of the same name on a
 * MediaRendererController by reflection. Only a fixed allow-list of names is forwarded; any other
 * name is logged and answered with the quoted form of a null result. The method is looked up by
 * the runtime classes of the parsed arguments, so the JSON value types must match the controller's
 * parameter types exactly. Failures are caught and printed, and the caller receives the
 * JsonResult-quoted text of the returned value.
 */
package com.torletro.dmr.renderer;

import com.torletro.dms.json.JsonArray;
import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.JsonResult;
import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.bridge.JsBridge;
import com.torletro.common.Releasable;

import android.webkit.JavascriptInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RendererBridge implements Releasable {

	private JsBridge host = null;
	private MediaRendererController renderer = null;

	public RendererBridge(JsBridge host) {
		this.host = host;
		// One controller is created per bridge and serves every call made through it.
		renderer = new MediaRendererController(this.host);
	}

	@JavascriptInterface
	public String callNativeUPnPMethod(String functionName, String param) {
		String result = null;
		try {
			// param must parse as a JSON array; if parsing fails, the stack trace is printed and
			// plain null is returned, not the quoted value the other failure paths give.
			JsonArray arrayParams = new JsonArray(param);
			Object[] params = null;
			int numberOfParams = arrayParams.list.size();
			// An empty array leaves params null, which Method.invoke accepts as no arguments, so
			// getMethod then looks for a zero-argument method.
			if (numberOfParams > 0) {
				params = new Object[numberOfParams];
			}
			for (int i = 0; i < numberOfParams; i++) {
				params[i] = arrayParams.get(i);
			}
			return invokeUPnPMethod(functionName, params, numberOfParams);
		} catch (JsonException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String invokeUPnPMethod(String functionName, Object[] params, int numOfParams) {
		String result = null;
		Object upnpController = null;
		// Only these method names are forwarded to the renderer controller
		if (functionName.equals("startDMR") || functionName.equals("stopDMR") || functionName.equals("uninit")
			 || functionName.equals("restartDMR") || functionName.equals("getDMRState")
				|| functionName.equals("modifyDMRName") || functionName.equals("setPlayState")
				 || functionName.equals("setPlayStatus") || functionName.equals("setPlayStatusDetail")
				  || functionName.equals("setPlayMode") || functionName.equals("setPlaySpeed")
				   || functionName.equals("setDuration") || functionName.equals("setPosition")
				    || functionName.equals("setMute") || functionName.equals("setVolume")
				     || functionName.equals("getPlayState") || functionName.equals("getPlayStatus")
				      || functionName.equals("getPlayStatusDetail") || functionName.equals("getPlayMode")
				       || functionName.equals("getPlaySpeed") || functionName.equals("getDuration")
				        || functionName.equals("getPosition") || functionName.equals("getVolume")
				         || functionName.equals("getMute") || functionName.equals("allowRequest")) {
			upnpController = renderer;
		}
		Method method = null;
		if (upnpController != null) {
			try {
				Class[] classes = new Class[numOfParams];
				for (int i = 0; i < numOfParams; i++) {
					// getMethod matches exact classes, so a controller method declared with int
					// will not match an Integer argument; parameter types must be the classes the
					// JSON parser produces.
					classes[i] = params[i].getClass();
				}
				method = upnpController.getClass().getMethod(functionName, classes);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		} else {
			DmrLogger.log("UPnPDMRWrapper", "[invokeUPnPMethod] Cannot find mapped UPnP class!");
		}

		Object obj = null;
		if (method != null) {
			try {
				// An exception thrown inside the controller method arrives wrapped in
				// InvocationTargetException and leaves obj null, so the caller gets a quoted null.
				obj = method.invoke(upnpController, params);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			if (obj != null) {
				// The return value travels as its toString text, for example a Boolean true
				// becomes "true" before quoting.
				result = obj.toString();
			}
		}

		return JsonResult.quote(result);
	}
	@Override
	public void release() {
	}
}
