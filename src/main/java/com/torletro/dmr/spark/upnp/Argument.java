package com.torletro.dmr.spark.upnp;

import com.torletro.dmr.spark.xml.XmlNode;

/**
 * A named action argument. Its value is the value of node, which a state variable's argument
 * shares with the variable.
 */
public class Argument {
	private String name = "";
	/**
	 * A StateVariable's argument shares the variable's node, so writes here change the variable
	 * too.
	 */
	public XmlNode node;

	public Argument() {
		this("", new XmlNode());
	}

	public Argument(String name, XmlNode node) {
		this.name = name;
		this.node = node;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final XmlNode getNode() {
		return node;
	}

	public final XmlNode.Text getValue() {
		return node.getValue();
	}

	/**
	 * setValue and setNodeValue do the same.
	 */
	public final void setValue(String value) {
		node.value = value;
	}

	public final void setNodeValue(String value) {
		node.value = value;
	}

	public final int getIntValue() {
		return node.getIntValue();
	}

	/** "1", "true" and "yes", in any case, are true. */
	public final boolean getBooleanValue() {
		// Anything else, including "" and "on", is false; surrounding spaces are ignored.
		String value = node.value.trim();
		return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
	}
}
