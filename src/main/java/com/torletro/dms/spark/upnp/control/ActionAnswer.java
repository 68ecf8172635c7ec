package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.xml.XmlElement;

/**
 * The successful reply to an action, with its out arguments.
 */
public class ActionAnswer extends ControlResponse {

	public ActionAnswer() {
		// The EXT header carries no value; only its presence is sent.
		setHeader("EXT", "");
	}

	/** Values are written as given, so a value holding XML must be escaped already. */
	public void setResponse(String actionName, String serviceType, ArgumentList arguments) {
		statusCode = 200;
		// Named after the action, e.g. u:BrowseResponse for Browse, in the service type's
		// namespace.
		XmlElement response = new XmlElement("u", actionName + "Response");
		response.addNamespace("u", serviceType);
		for (int i = 0; i < arguments.size(); i++) {
			Argument argument = arguments.get(i);
			XmlElement element = new XmlElement(argument.getName());
			element.setText(argument.getData().value);
			response.addChild(element);
		}
		setBody(response);
	}
}
