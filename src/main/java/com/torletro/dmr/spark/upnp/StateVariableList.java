package com.torletro.dmr.spark.upnp;

import java.util.Vector;

/**
 * List of {@link StateVariable}.
 */
public final class StateVariableList extends Vector {
}
