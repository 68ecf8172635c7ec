/*
 * Base for service records, carrying an optional XML listener node.
 */
package com.torletro.dmr.spark.service;

import com.torletro.dmr.spark.xml.XmlNode;

public class ServiceBase {
	public XmlNode listener = null;
}
