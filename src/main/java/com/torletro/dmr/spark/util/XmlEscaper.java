package com.torletro.dmr.spark.util;

public final class XmlEscaper {
	/**
	 * Replaces &, <, >, " and ' by their entities, in the given builder, which is returned.
	 */
	public static StringBuilder escape(StringBuilder sb) {
		// Walks from the end, so inserted entities do not shift the characters still to check.
		for (int i = sb.length() - 1; i >= 0; i--) {
			String entity;
			switch (sb.charAt(i)) {
			case '&': entity = "&amp;"; break;
			case '<': entity = "&lt;"; break;
			case '>': entity = "&gt;"; break;
			case '"': entity = "&quot;"; break;
			case '\'': entity = "&apos;"; break;
			default: continue;
			}
			sb.replace(i, i + 1, entity);
		}
		return sb;
	}
}
