package com.torletro.dmr.spark.upnp;

import com.torletro.dmr.spark.xml.XmlNode;

/**
 * A UPnP state variable. node holds its name, value and event attributes; argument is the action
 * argument that carries the same value under the argument's name.
 */
public final class StateVariable {
	public final String name;
	public final XmlNode node;
	public final ActionArgument argument;

	public StateVariable(String name, String argumentName, String value) {
		this.name = name;
		node = new XmlNode(name);
		node.value = value;
		// The argument shares node, so setting the variable changes what the argument reports.
		argument = new ActionArgument(argumentName, node);
	}

	/** A boolean variable, starting false ("0"). */
	public StateVariable(String name, String argumentName) {
		// Boolean values are kept as "0" and "1".
		this(name, argumentName, "0");
	}

	/** A numeric variable with the given start value. */
	public StateVariable(String name, String argumentName, byte value) {
		// byte limits the start value to -128..127; setIntValue takes any int later.
		this(name, argumentName, Byte.toString(value));
	}

	public final void setValue(String value) {
		node.value = value;
	}

	public final void setValue(int value) {
		setIntValue(value);
	}

	public final void setIntValue(int value) {
		node.value = Integer.toString(value);
	}

	public final void setAttribute(String attrName, String attrValue) {
		node.setAttribute(attrName, attrValue);
	}
}
