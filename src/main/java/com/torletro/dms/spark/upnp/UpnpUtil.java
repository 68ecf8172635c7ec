/*
 * Returns a new random version 4 UUID as 36-character text.
 */
package com.torletro.dms.spark.upnp;

import java.util.UUID;

public final class UpnpUtil {
	public static String createUuid() {
		return UUID.randomUUID().toString();
	}
}
