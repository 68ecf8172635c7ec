/*
 * A name and value pair for JsonSerializable, whose writeJson reads the package-private fields
 * directly.
 */
package com.torletro.spark.browse;

import java.util.ArrayList;

public final class JsonProperty {
	String name;
	Object value;

	public JsonProperty(String name, Object value) {
		try {
			// Null becomes ""; any type other than JsonSerializable, String, Integer or ArrayList
			// throws a checked Exception that is not declared.
			if (value == null) {
				value = "";
			} else if (!(value instanceof JsonSerializable)
					&& !(value instanceof String) && !(value instanceof Integer)
					&& !(value instanceof java.util.ArrayList)) {
				throw new Exception("Invalid Argument");
			}

			this.name = name;
			this.value = value;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure turns the cast into a no-op, so the checked exception escapes unwrapped.
		throw (T) thrown;
	}
}
