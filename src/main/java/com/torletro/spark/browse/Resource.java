/*
 * A string map serialized as a flat JSON object; Metadata lists these under "res", and Container2
 * stores an "orientation" value in one.
 */
package com.torletro.spark.browse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Resource extends JsonSerializable {
	private HashMap values = new HashMap();
	private HashMap extras = new HashMap();

	public final String getValue(String name) {
		return (String) values.get(name);
	}

	public final void setValue(String name, String value) {
		values.put(name, value);
	}

	@Override
	public final StringBuilder writeJson(StringBuilder output) {
		Set entrySet = values.entrySet();
		// Entries come out in HashMap order, and a null value is written as "" through
		// JsonProperty.
		for (Iterator it = entrySet.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			this.addProperty((String) entry.getKey(), entry.getValue());
		}
		return super.writeJson(output);
	}
}
