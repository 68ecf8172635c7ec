/*
 * Holds string attributes in a map and, when serialized, copies every entry into the inherited
 * property list so they come out as one flat JSON object.
 */
package com.torletro.spark.browse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Attributes2 extends JsonSerializable {
	private HashMap values = new HashMap();
	
	public final String getAttribute(String name) {
		return (String) values.get(name);
	}
	
	public final void setAttribute(String name, String value) {
		values.put(name, value);
	}
	
	@Override
	public final StringBuilder writeJson(StringBuilder output) {
		Set entrySet = values.entrySet();
		for (Iterator it = entrySet.iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			// Entries come out in HashMap iteration order, not in the order they were set.
			this.addProperty((String) entry.getKey(), entry.getValue());
		}
		return super.writeJson(output);
	}
}
