package com.torletro.dms.spark.upnp;

/**
 * The in or out arguments of one action, looked up by name.
 */
public class ActionArguments extends ArgumentList {

	/** Null when no argument has the name. */
	public Argument getArgument(String name) {
		for (int i = 0; i < size(); i++) {
			// Names compare case-sensitively and the first match wins, so with duplicate names the
			// earliest argument is returned.
			if (get(i).getName().equals(name)) return get(i);
		}
		return null;
	}

	/** Replaces the value of an argument of that name, or adds one. */
	public void setArgument(String name, String value) {
		Argument argument = getArgument(name);
		if (argument == null) add(new Argument(name, value));
		else argument.getData().value = value;
	}
}
