/*
 * Vector whose add(Object) refuses an element already present, returning false.
 */
package com.torletro.dmr.spark.util;

import java.util.Vector;

public final class UniqueVector extends Vector {
	@Override
	public final boolean add(Object object) {
		if (indexOf(object) >= 0) {
			return false;
		}
		return super.add(object);
	}
}
