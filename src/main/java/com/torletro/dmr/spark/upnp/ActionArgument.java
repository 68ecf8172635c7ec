package com.torletro.dmr.spark.upnp;

import com.torletro.dmr.spark.util.XmlEscaper;
import com.torletro.dmr.spark.xml.XmlNode;

/**
 * An argument of a control action as it is read from a request or written to a response.
 */
public final class ActionArgument extends Argument {
	public ActionArgument() {
		super();
	}

	public ActionArgument(String name, XmlNode node) {
		super(name, node);
	}

	/** @return an element of this argument whose value is escaped for writing as XML text */
	public final XmlNode getArgumentValue() {
		XmlNode value = new XmlNode(getName());
		// Escapes a new builder, so node.value itself stays unescaped.
		value.value = XmlEscaper.escape(new StringBuilder(node.value)).toString();
		return value;
	}
}
