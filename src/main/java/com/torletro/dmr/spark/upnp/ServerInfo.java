package com.torletro.dmr.spark.upnp;

/**
 * Value of the SERVER header: OS/version UPnP/1.0 product/version.
 */
public final class ServerInfo {
	public static final String getServerName() {
		// Reads the os.name and os.version system properties on every call.
		return System.getProperty("os.name") + "/" + System.getProperty("os.version") + " UPnP/1.0 DMR/1.0";
	}
}
