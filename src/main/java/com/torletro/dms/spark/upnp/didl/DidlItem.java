package com.torletro.dms.spark.upnp.didl;

import com.torletro.dms.spark.util.XmlUtil;
import com.torletro.dms.spark.xml.XmlElement;

/**
 * A DIDL-Lite item with one resource. Properties named "res@x" become attributes of the
 * resource; the others become child elements, e.g. dc:title.
 */
public class DidlItem extends XmlElement {
	/**
	 * Added in the constructor, so res always stays the first child, before any property.
	 */
	private final XmlElement resource = new XmlElement("res");

	public DidlItem(String id, String parentId) {
		super("item");
		setAttribute("id", id);
		setAttribute("parentID", parentId);
		setAttribute("restricted", "1");
		addChild(resource);
	}

	public void setObjectClass(String objectClass) {
		setProperty("upnp:class", objectClass);
	}

	public void setResourceUri(String uri) {
		resource.setText(XmlUtil.escapeXml(new StringBuilder(uri)).toString());
	}

	public void setResourceAttribute(String name, String value) {
		resource.setAttribute(name, XmlUtil.escapeXml(new StringBuilder(value)).toString());
	}

	/** A null value leaves the property out. */
	public void setProperty(String name, String value) {
		if (value == null) return;
		if (name.startsWith("res@")) {
			// The text after "res@" names the attribute, e.g. res@size sets size on res.
			setResourceAttribute(name.substring(4), value);
			return;
		}
		// A repeated name replaces the earlier text rather than adding a second element.
		XmlElement property = getChild(name);
		if (property == null) {
			property = new XmlElement(name);
			addChild(property);
		}
		property.setText(XmlUtil.escapeXml(new StringBuilder(value)).toString());
	}
}
