package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.http.HttpRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A SOAP control request; its body is parsed on first use.
 */
public class ControlRequest extends HttpRequest {
	private Element bodyElement = null;

	/** The first element inside the SOAP Body, or null when the content is no SOAP envelope. */
	protected Element getBodyChild() {
		// A null result, after a failed parse or an empty Body, parses the content again on the
		// next call.
		if (bodyElement == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				try {
					// Any DOCTYPE makes the parse fail, so entity declarations never take effect;
					// a parser without this feature goes on without it.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception e) {
				}
				factory.setExpandEntityReferences(false);
				Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
				Element body = firstElement(envelope);
				bodyElement = body == null ? null : firstElement(body);
			} catch (Exception e) {
				return null;
			}
		}
		return bodyElement;
	}

	static Element firstElement(Node parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) return (Element) node;
		}
		return null;
	}
}
