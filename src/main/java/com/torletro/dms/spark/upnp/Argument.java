package com.torletro.dms.spark.upnp;

import com.torletro.dms.spark.xml.XmlElement;

/**
 * A named action argument; its element holds the name and the value as text.
 */
public class Argument {
	private final XmlElement data;

	public Argument(String name, String value) {
		data = new XmlElement(name);
		data.value = value;
	}

	public String getName() {
		return data.name;
	}

	public XmlElement getData() {
		return data;
	}

	/** Throws NumberFormatException when the value is not a whole number. */
	public int getIntValue() {
		// Surrounding whitespace is trimmed first, so " 42 " gives 42; a null value throws
		// NullPointerException.
		return Integer.parseInt(data.value.trim());
	}
}
