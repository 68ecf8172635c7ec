package com.torletro.dms.spark.upnp;

/**
 * A service state variable and the argument that carries its value in action replies.
 */
public class StateVariable {
	public String name;
	/**
	 * Any list holding this argument sees later setValue calls, since both change the same
	 * element.
	 */
	public Argument argument;

	public StateVariable(String name, String argumentName, String value) {
		this.name = name;
		this.argument = new Argument(argumentName, value);
	}

	public StateVariable(String name, String argumentName, int value) {
		this(name, argumentName, Integer.toString(value));
	}

	public void setValue(String value) {
		argument.getData().value = value;
	}

	public void setIntValue(int value) {
		setValue(Integer.toString(value));
	}
}
