package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.http.HttpResponse2;
import com.torletro.dmr.spark.upnp.UpnpErrors;
import com.torletro.dmr.spark.xml.XmlNode;

/**
 * Reply to a SOAP control action: a SOAP envelope whose body holds the result or a UPnP fault.
 */
public class ActionReply extends HttpResponse2 {
	/** The s:Envelope element; its only child is s:Body. */
	protected final XmlNode response;

	public ActionReply() {
		response = new XmlNode("s", "Envelope");
		response.setNamespace("s", "http://schemas.xmlsoap.org/soap/envelope/");
		response.setAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
		// Must stay the envelope's first child, since getBody reads index 0.
		response.addNode(new XmlNode("s", "Body"));
		setContentType("text/xml; charset=\"utf-8\"");
	}

	protected final XmlNode getBody() {
		return response.getChildNode(0);
	}

	/** Makes this a 500 reply with a UPnPError of the given code and description. */
	public final void setFault(int errorCode, String description) {
		// A UPnP fault always goes with HTTP 500.
		statusCode = 500;
		XmlNode fault = new XmlNode("s", "Fault");
		XmlNode faultCode = new XmlNode("faultcode");
		// s:Client and UPnPError are the fixed values of a UPnP fault.
		faultCode.value = "s:Client";
		fault.addNode(faultCode);
		XmlNode faultString = new XmlNode("faultstring");
		faultString.value = "UPnPError";
		fault.addNode(faultString);
		XmlNode detail = new XmlNode("detail");
		XmlNode upnpError = new XmlNode("UPnPError");
		upnpError.setAttribute("xmlns", "urn:schemas-upnp-org:control-1-0");
		XmlNode code = new XmlNode("errorCode");
		code.value = Integer.toString(errorCode);
		upnpError.addNode(code);
		XmlNode text = new XmlNode("errorDescription");
		// Written unescaped, since toString does not escape values.
		text.value = description;
		upnpError.addNode(text);
		detail.addNode(upnpError);
		fault.addNode(detail);
		// Each call adds another Fault to the body.
		getBody().addNode(fault);
		// Content is rebuilt from the whole envelope, with CONTENT-LENGTH updated.
		setContent(response);
	}

	/** setFault with the standard description of the code. */
	public final void setFaultCode(int errorCode) {
		setFault(errorCode, UpnpErrors.getDescription(errorCode));
	}
}
