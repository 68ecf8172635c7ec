package com.torletro.dmr.spark.soap;

import com.torletro.dmr.spark.http.HttpMessage;
import com.torletro.dmr.spark.http.HttpResponse2;
import com.torletro.dmr.spark.xml.XmlNode;

/**
 * An HTTP message whose content is an XML document.
 */
public class MessageBase extends HttpMessage {
	private XmlNode rootNode = null;

	/** @return the root element of the content, or null when it is not XML */
	public final XmlNode getRootNode() {
		// Parsed once and kept; a null result is parsed again on the next call.
		if (rootNode == null)
			rootNode = XmlNode.parse(getContent());
		return rootNode;
	}

	/** Answers this request with the given reply. */
	public final boolean postResponse(HttpResponse2 reply) {
		return sendResponse(reply);
	}
}
