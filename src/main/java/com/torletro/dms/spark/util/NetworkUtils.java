package com.torletro.dms.spark.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Finds the local IPv4 address that the server and the SSDP device use.
 */
public final class NetworkUtils {

	/** Set while the phone is a Wi-Fi hotspot, so the hotspot interface counts as well. */
	public static boolean wifiApEnabled = false;

	/** When set, this address is the only one used and no interface is scanned. */
	public static String cachedAddress = "";

	private static boolean isUsable(NetworkInterface nif, InetAddress addr) {
		String name = nif.getName();
		// Only wlan and eth interfaces count, plus ap ones while hotspot mode is on; every other
		// name is skipped.
		if (!(name.startsWith("wlan") || name.startsWith("eth") || (wifiApEnabled && name.startsWith("ap")))) return false;
		// IPv4 only, without loopback and link-local addresses.
		return addr instanceof Inet4Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress();
	}

	public static int getInterfaceCount() {
		if (cachedAddress.length() > 0) return 1;
		int n = 0;
		try {
			Enumeration<NetworkInterface> ifEnum = NetworkInterface.getNetworkInterfaces();
			while (ifEnum.hasMoreElements()) {
				NetworkInterface nif = ifEnum.nextElement();
				Enumeration<InetAddress> addrEnum = nif.getInetAddresses();
				while (addrEnum.hasMoreElements()) {
					// Counts addresses, not interfaces, so an interface with two usable addresses
					// adds two.
					if (isUsable(nif, addrEnum.nextElement())) n++;
				}
			}
		} catch (Exception e) {
			Logger.logException("HostInterface", e);
		}
		return n;
	}

	/** The first usable address, or "" when there is none. */
	public static String getLocalAddress() {
		if (cachedAddress.length() > 0) return cachedAddress;
		try {
			Enumeration<NetworkInterface> ifEnum = NetworkInterface.getNetworkInterfaces();
			while (ifEnum.hasMoreElements()) {
				NetworkInterface nif = ifEnum.nextElement();
				Enumeration<InetAddress> addrEnum = nif.getInetAddresses();
				while (addrEnum.hasMoreElements()) {
					InetAddress addr = addrEnum.nextElement();
					// Enumeration order decides which address wins when several are usable.
					if (isUsable(nif, addr)) return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			Logger.logException("HostInterface", e);
		}
		return "";
	}
}
