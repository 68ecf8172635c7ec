/*
 * Builds the XML reply to a SOAP control call. The constructor sets the content type and SERVER
 * header. setBody wraps an element in s:Envelope and s:Body and stores it as UTF-8 content after
 * an XML declaration. setError builds a UPnP fault with status 500 through setBody, and subclasses
 * such as ActionAnswer set their own status before calling setBody.
 */
package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.http.HttpResponse2;
import com.torletro.dms.spark.upnp.ErrorCodes;
import com.torletro.dms.spark.upnp.ServerInfo;
import com.torletro.dms.spark.xml.XmlElement;

/**
 * A SOAP reply to a control request: the envelope around a body element, or a UPnP fault.
 */
public class ControlResponse extends HttpResponse2 {

	public ControlResponse() {
		setContentType("text/xml; charset=\"utf-8\"");
		setServer(ServerInfo.getServerName());
	}

	protected void setBody(XmlElement bodyChild) {
		XmlElement envelope = new XmlElement("s", "Envelope");
		envelope.addNamespace("s", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
		XmlElement body = new XmlElement("s", "Body");
		body.addChild(bodyChild);
		envelope.addChild(body);
		try {
			// UTF-8 is a charset every Java platform supports, so the caught exception does not
			// occur.
			setContent(("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + envelope.toString()).getBytes("UTF-8"), true);
		} catch (java.io.UnsupportedEncodingException e) {
		}
	}

	/** A fault with status 500 that carries the UPnP error code and description. */
	public void setError(int code, String description) {
		statusCode = 500;
		XmlElement fault = new XmlElement("s", "Fault");
		XmlElement faultCode = new XmlElement("faultcode");
		faultCode.setText("s:Client");
		fault.addChild(faultCode);
		XmlElement faultString = new XmlElement("faultstring");
		faultString.setText("UPnPError");
		fault.addChild(faultString);
		XmlElement detail = new XmlElement("detail");
		XmlElement error = new XmlElement("UPnPError");
		// UPnPError declares its own default namespace, so it and its children sit in the control
		// namespace rather than the SOAP one.
		error.setNamespaceAttribute("xmlns", "urn:schemas-upnp-org:control-1-0");
		XmlElement errorCode = new XmlElement("errorCode");
		errorCode.setText(Integer.toString(code));
		error.addChild(errorCode);
		XmlElement errorDescription = new XmlElement("errorDescription");
		errorDescription.setText(description);
		error.addChild(errorDescription);
		detail.addChild(error);
		fault.addChild(detail);
		setBody(fault);
	}

	public void setErrorCode(int code) {
		// E.g. code 402 gives the description "Invalid Args".
		setError(code, ErrorCodes.getMessage(code));
	}
}
