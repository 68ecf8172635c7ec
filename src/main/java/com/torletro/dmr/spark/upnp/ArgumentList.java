package com.torletro.dmr.spark.upnp;

import java.util.Vector;

/**
 * List of {@link ActionArgument}.
 */
public final class ArgumentList extends Vector {
	public final ActionArgument getArgument(int index) {
		// Holds only ActionArgument; anything else added through Vector's methods fails this cast.
		return (ActionArgument) get(index);
	}

	/** @return the first argument of that name, or null */
	public final ActionArgument getArgument(String name) {
		for (int i = 0; i < size(); i++) {
			// Names match exactly, with case.
			if (getArgument(i).getName().equals(name))
				return getArgument(i);
		}
		return null;
	}

	public final void addArgument(String name, String value) {
		ActionArgument argument = new ActionArgument();
		argument.setName(name);
		argument.setValue(value);
		add(argument);
	}

	/** Sets the value of the named argument, adding the argument when there is none. */
	public final void setArgument(String name, String value) {
		// Only the first argument of that name is updated.
		ActionArgument argument = getArgument(name);
		if (argument == null)
			addArgument(name, value);
		else
			argument.setValue(value);
	}
}
