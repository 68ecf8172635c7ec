package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.upnp.ActionArguments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP action invocation: the action element in the body and its arguments.
 */
public class ActionRequest extends ControlRequest {
	/** The client's MAC address, set while the request waits for an access decision. */
	public String macAddress = "";

	public ActionRequest(HttpRequest request) {
		set(request);
	}

	/** The action's name without prefix, e.g. "Browse"; "" when the body holds no action. */
	public String getActionName() {
		Element action = getBodyChild();
		if (action == null) return "";
		// The local name drops any prefix, e.g. u:Browse gives Browse; the tag name is the
		// fallback when there is none.
		return action.getLocalName() != null ? action.getLocalName() : action.getTagName();
	}

	/** The service type named by the SOAPACTION header, the part before '#'. */
	public String getServiceType() {
		String soapAction = getHeaderValue("SOAPACTION");
		if (soapAction == null) return "";
		// Quotes are removed first, so a quoted "urn:x#Browse" gives urn:x.
		soapAction = soapAction.replace("\"", "");
		int pos = soapAction.indexOf('#');
		return pos < 0 ? soapAction : soapAction.substring(0, pos);
	}

	/** One argument for each child element of the action, in document order. */
	public ActionArguments getArguments() {
		ActionArguments arguments = new ActionArguments();
		Element action = getBodyChild();
		if (action == null) return arguments;
		for (Node node = action.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Only element children count; text, whitespace and comments between arguments are
			// skipped, and each value is the element's whole text.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
				arguments.add(new com.torletro.dms.spark.upnp.Argument(name, node.getTextContent()));
			}
		}
		return arguments;
	}
}
