package com.torletro.dmr.spark.xml;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML element: name (with its prefix), attributes, text value and child elements. toString()
 * writes value and attribute values as they are, so callers escape them where needed.
 */
public class XmlNode {
	/**
	 * A prefixed name such as "s:Envelope" is kept as one string.
	 */
	public String name;
	public String value = "";
	public final AttributeList attributes = new AttributeList();
	private final Vector<XmlNode> children = new Vector<XmlNode>();

	public XmlNode() {
		this("");
	}

	public XmlNode(String name) {
		this.name = name;
	}

	public XmlNode(String prefix, String name) {
		// Example: ("s", "Body") gives "s:Body".
		this(prefix + ":" + name);
	}

	public final Text getValue() {
		// A new wrapper per call; it keeps the value of the moment of the call.
		return new Text(value);
	}

	/** The value as an integer, or 0 when it is not one. */
	public final int getIntValue() {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			// Also 0 for "" and for values outside the int range.
			return 0;
		}
	}

	public final void setNamespace(String prefix, String uri) {
		setAttribute("xmlns:" + prefix, uri);
	}

	public final void setAttribute(String attrName, String attrValue) {
		// Names match exactly; an existing name keeps its place in the output.
		for (Attribute attribute : attributes.items) {
			if (attribute.name.equals(attrName)) {
				attribute.value = attrValue;
				return;
			}
		}
		attributes.items.add(new Attribute(attrName, attrValue));
	}

	public final void addAttribute(Attribute attribute) {
		// Adds a copy even when the name is already present, so toString then writes it twice.
		attributes.items.add(new Attribute(attribute.name, attribute.value));
	}

	public final Attribute getAttribute(int index) {
		// A bad index throws, unlike getChildNode.
		return attributes.items.get(index);
	}

	/** @return the value of the named attribute, or null when there is none */
	public final String getAttributeValue(String attrName) {
		for (Attribute attribute : attributes.items) {
			if (attribute.name.equals(attrName))
				return attribute.value;
		}
		return null;
	}

	public final void addNode(XmlNode node) {
		children.add(node);
	}

	/** @return the child element at index, or null */
	public final XmlNode getChildNode(int index) {
		return (index >= 0 && index < children.size()) ? children.get(index) : null;
	}

	public final int getChildCount() {
		return children.size();
	}

	public final boolean hasChildNodes() {
		return !children.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(name);
		for (Attribute attribute : attributes.items)
			sb.append(' ').append(attribute.name).append("=\"").append(attribute.value).append('"');
		// Text is written before all children; toNode joins text pieces, so text between children
		// moves to the front.
		sb.append('>').append(value);
		for (XmlNode child : children)
			sb.append(child.toString());
		// Empty elements are still written with a start and an end tag.
		return sb.append("</").append(name).append('>').toString();
	}

	/**
	 * Parses a document into its root element. Text values come back unescaped. Returns null when
	 * the bytes are not well-formed XML.
	 */
	public static XmlNode parse(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Refuses DOCTYPE where the parser supports the feature; otherwise parsing goes on
				// without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}
			// The factory is not namespace-aware, so tag names keep their prefix.
			return toNode(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement());
		} catch (Exception e) {
			return null;
		}
	}

	private static XmlNode toNode(Element element) {
		XmlNode node = new XmlNode(element.getTagName());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			node.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		StringBuilder text = new StringBuilder();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				node.addNode(toNode((Element) child));
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		// Whitespace between child elements stays in value.
		node.value = text.toString();
		return node;
	}

	/** The text of a node, read as getValue().text. */
	public static final class Text {
		public final String text;

		Text(String text) {
			this.text = text;
		}
	}

	public static final class Attribute {
		public final String name;
		public String value;

		public Attribute(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public static final class AttributeList {
		public final Vector<Attribute> items = new Vector<Attribute>();
	}
}
