/*
 * A Vector of state variables kept in the order they are added.
 */
package com.torletro.dms.spark.upnp;

import java.util.Vector;

public class StateVariableList extends Vector<StateVariable> {
}
