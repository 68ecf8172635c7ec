package com.torletro.dmr.spark.upnp;

/**
 * Makes event subscription IDs (without the "uuid:" prefix).
 */
public final class SidFactory {
	public static final String createSid() {
		// A new random UUID per call; callers add "uuid:" where needed.
		return UuidGenerator.generate();
	}
}
