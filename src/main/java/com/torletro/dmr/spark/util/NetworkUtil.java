/*
 * Picks local IP addresses for the renderer by walking every network interface and filtering each
 * address through the static flags, which callers set before use. A non-empty cachedAddress
 * bypasses the walk: getHostAddress returns it and getInterfaceCount reports 1. Exceptions from
 * the interface enumeration are caught and yield "" or the count reached so far.
 */
package com.torletro.dmr.spark.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetworkUtil {
	public static boolean allowLoopback = false;

	public static boolean allowIpv6 = true;

	public static boolean allowIpv4 = false;

	public static boolean privateOnly = true;

	/**
	 * When set, the helpers use this address alone (for example "127.0.0.1" to keep the renderer on
	 * loopback).
	 */
	public static String cachedAddress = "";

	/** Set by the renderer controller when the Wi-Fi hotspot is on at start. */
	public static boolean hotspotEnabled = false;

	private static final boolean hasCachedAddress() {
		return cachedAddress.length() > 0;
	}

	private static final boolean isUsableAddress(InetAddress address) {
		byte[] bytes = address.getAddress();
		if ((bytes.length != 4) && (bytes.length != 6)) {
			return false;
		}
		if ((!(allowLoopback)) && (address.isLoopbackAddress())) {
			return false;
		}
		if ((allowIpv6 == true) && ((address instanceof Inet6Address))) {
			return false;
		}
		if ((allowIpv4 == true) && ((address instanceof Inet4Address))) {
			return false;
		}
		if (privateOnly == true) {
			if (address instanceof Inet6Address) {
				return false;
			}
			// only the private ranges 10/8, 172.16/12 and 192.168/16 are accepted
			if (!address.isSiteLocalAddress()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts usable addresses, not interfaces, so one interface holding two usable addresses adds
	 * 2.
	 */
	public static final int getInterfaceCount() {
		if (hasCachedAddress())
			return 1;
		int counter = 0;
		try {
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface nif = (NetworkInterface) e.nextElement();
				Enumeration f = nif.getInetAddresses();
				while (f.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress) f.nextElement();
					if (isUsableAddress(inetAddress)) {
						++counter;
					}
				}
			}
			return counter;
		} catch (Exception e) {
			DmrLogger.logException("HostInterface", e);
		}
		return counter;
	}

	/**
	 * Returns the first usable address in the order the platform enumerates them, or "" when none
	 * qualifies.
	 */
	public static final String getHostAddress() {
		if (hasCachedAddress())
			return cachedAddress;
		try {
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface nif = (NetworkInterface) e.nextElement();
				Enumeration f = nif.getInetAddresses();
				while (f.hasMoreElements()) {
					InetAddress inetAddress;
					if (isUsableAddress(inetAddress = (InetAddress) f.nextElement()))
						return inetAddress.getHostAddress();
				}
			}
			return "";
		} catch (Exception e) {
		}
		return "";
	}

	public static final boolean isIpv6Address(String address) {
		boolean isIpv6Address = false;
		try {
			// getByName may perform a DNS lookup for a host name; any failure returns false.
			isIpv6Address = InetAddress.getByName(address) instanceof Inet6Address;
		} catch (Exception e) {
		}
		return isIpv6Address;
	}
}
