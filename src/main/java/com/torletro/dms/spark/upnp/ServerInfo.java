package com.torletro.dms.spark.upnp;

public final class ServerInfo {
	/** The SERVER header value: OS, UPnP version, product. */
	public static String getServerName() {
		// Fixed text; ControlResponse sends it as the SERVER header.
		return "Android, UPnP/1.0, TorleTro Media Server/1.0.0";
	}
}
