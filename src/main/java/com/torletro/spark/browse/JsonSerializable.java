/*
 * Base for objects that render themselves as a JSON object: subclasses queue named values with
 * addProperty, and writeJson emits them in the order added, recursing into nested serializables
 * and lists.
 */
package com.torletro.spark.browse;

import com.torletro.util.MediaUtils;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class JsonSerializable {
	/**
	 * Stays null until the first addProperty call.
	 */
	protected ArrayList properties;
	protected Object lock = new Object();

	protected final void addProperty(String name, Object value) {
		synchronized (lock) {
			if (properties == null) {
				properties = new ArrayList();
			}
		}
		properties.add(new JsonProperty(name, value));
	}

	public StringBuilder writeJson(StringBuilder output) {
		output.append("{");

		int count = properties.size();
		int i = 0;
		for (Iterator it = properties.iterator(); it.hasNext(); ) {
			JsonProperty p = (JsonProperty) it.next();
			// Names go between quotes as given; strings pass through MediaUtils.appendJsonString,
			// and integers are written bare.
			if (p.value instanceof JsonSerializable) {
				output.append("\"").append(p.name).append("\":");
				((JsonSerializable) p.value).writeJson(output);
			} else if (p.value instanceof String) {
				output.append("\"").append(p.name).append("\":");
				MediaUtils.appendJsonString((String) p.value, output);
			} else if (p.value instanceof Integer) {
				output.append("\"").append(p.name).append("\":");
				output.append(p.value);
			} else if (p.value instanceof java.util.ArrayList) {
				output.append("\"").append(p.name).append("\":[");

				// Only JsonSerializable elements are written; n counts the written ones, and a
				// comma follows while n is below the list size.
				int n = 0;
				ArrayList list = (ArrayList) p.value;
				for (Iterator itv = (list).iterator(); itv.hasNext();) {
					Object v = itv.next();
					if (v instanceof JsonSerializable) {
						((JsonSerializable) v).writeJson(output);
						n++;
						if (n < list.size()) {
							output.append(",");
						}
					}
				}
				output.append("]");
			}
			i++;
			if (i < count) {
				output.append(",");
			}
		}

		output.append("}");

		return output;
	}
}
