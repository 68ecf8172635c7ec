package com.torletro.dms.spark.xml;

import java.util.ArrayList;

/**
 * An XML element that is built in code and written out by toString(). Text and attribute values
 * are written as given, so callers escape them where needed.
 */
public class XmlElement {
	public String name;
	public String value = "";
	private final ArrayList<String[]> attributes = new ArrayList<String[]>();
	private final ArrayList<XmlElement> children = new ArrayList<XmlElement>();

	public XmlElement(String name) {
		this.name = name;
	}

	public XmlElement(String prefix, String name) {
		// Just joins the two parts, e.g. ("s", "Body") gives the name s:Body; no namespace is
		// declared.
		this(prefix + ":" + name);
	}

	/** Sets the attribute, replacing an earlier value of the same name. */
	public void setAttribute(String name, String value) {
		for (String[] attribute : attributes) {
			// Attributes keep the order they were first set in; replacing a value keeps its place.
			if (attribute[0].equals(name)) {
				attribute[1] = value;
				return;
			}
		}
		attributes.add(new String[] { name, value });
	}

	/** Declares the default namespace when name is "xmlns". */
	public void setNamespaceAttribute(String name, String uri) {
		setAttribute(name, uri);
	}

	/** Declares a prefixed namespace, e.g. xmlns:dc. */
	public void addNamespace(String prefix, String uri) {
		setAttribute("xmlns:" + prefix, uri);
	}

	public void declareNamespace(String prefix, String uri) {
		addNamespace(prefix, uri);
	}

	public void addChild(XmlElement child) {
		children.add(child);
	}

	public XmlElement getChild(String name) {
		for (XmlElement child : children) {
			if (child.name.equals(name)) return child;
		}
		return null;
	}

	public void setText(String text) {
		this.value = text;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(name);
		for (String[] attribute : attributes) {
			sb.append(' ').append(attribute[0]).append("=\"").append(attribute[1]).append('"');
		}
		// An element with neither children nor text is written self-closed, e.g. <res/>.
		if (children.isEmpty() && (value == null || value.length() == 0)) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		// Text comes before all children, so in mixed content the text is always first.
		if (value != null) sb.append(value);
		for (XmlElement child : children) child.write(sb);
		sb.append("</").append(name).append('>');
	}
}
