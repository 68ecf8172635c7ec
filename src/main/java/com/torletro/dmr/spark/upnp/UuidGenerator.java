package com.torletro.dmr.spark.upnp;

import java.util.UUID;

/**
 * Random (version 4) UUIDs as 36 lower-case characters with hyphens.
 */
public final class UuidGenerator {
	/** @return a random UUID string, without the "uuid:" prefix */
	public static final String generate() {
		return UUID.randomUUID().toString();
	}
}
