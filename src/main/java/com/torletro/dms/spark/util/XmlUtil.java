/*
 * Escapes the XML special characters of a StringBuilder in place and returns the same builder.
 */
package com.torletro.dms.spark.util;

public final class XmlUtil {

	/** Replaces the five XML special characters with their entities, in place. */
	public static StringBuilder escapeXml(StringBuilder sb) {
		for (int i = 0; i < sb.length(); i++) {
			String entity = null;
			switch (sb.charAt(i)) {
				case '&': entity = "&amp;"; break;
				case '<': entity = "&lt;"; break;
				case '>': entity = "&gt;"; break;
				case '"': entity = "&quot;"; break;
				case '\'': entity = "&apos;"; break;
			}
			if (entity != null) {
				sb.replace(i, i + 1, entity);
				// Moves past the inserted entity so its own '&' is not escaped again; e.g. "a&b"
				// becomes "a&amp;b" and the scan resumes at b.
				i += entity.length() - 1;
			}
		}
		return sb;
	}
}
