/*
 * A Vector of Argument objects kept in the order they are added; names may repeat.
 */
package com.torletro.dms.spark.upnp;

import java.util.Vector;

public class ArgumentList extends Vector<Argument> {
}
