package com.torletro.util2;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * This class is used to help user get information
 * about the host network interfaces
 *
 */
public final class NetworkUtil {
	
	/** the cached address. */
	public static String cachedAddress = "";
	
	/** whether the loop back address is allowed. */
	public static boolean loopbackAllowed = false;
	
	/** whether the IPv6 address is excluded. */
	public static boolean ipv6Excluded = true;
	
	/** whether the IPv4 address is excluded. */
	public static boolean ipv4Excluded = false;

	/** whether the phone is a Wi-Fi hotspot, so that its "ap" interface is used as well. */
	public static boolean wifiApEnabled = false;

	/** whether only private IPv4 addresses (10/8, 172.16/12, 192.168/16) are allowed. */
	public static boolean privateRangeOnly = true;
	
	/**
	 * Checks whether there's a cached address.
	 *
	 * @return true, if there's a cached address
	 */
	private static final boolean hasCachedAddress() { return (cachedAddress.length() > 0); }
	
	/**
	 * Checks whether the selected is usable.
	 *
	 * @param addr the inet address
	 * @return true, if it is usable
	 */
	private static final boolean isUsable(InetAddress addr) {
		boolean ret = false;
		byte[] byteAddr = addr.getAddress();
		if ( byteAddr.length==4 || byteAddr.length==6 ) {
			//** loop back address is not allowed **//
			ret = (NetworkUtil.loopbackAllowed || !addr.isLoopbackAddress());
			if ( ret && NetworkUtil.ipv6Excluded && addr instanceof Inet6Address) ret = false;
			if ( ret && NetworkUtil.ipv4Excluded && addr instanceof Inet4Address) ret = false;
			
			if ( ret && NetworkUtil.privateRangeOnly ) {
				if ( addr instanceof Inet6Address ) {
					ret = false;
				} else {
					ret = addr.isSiteLocalAddress(); //** 10/8, 172.16/12 and 192.168/16 **//
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Counts the addresses available of this host.
	 *
	 * @return the number of addresses available
	 */
	public static final int getInterfaceCount() {
		int n = 0;
		// With a cached address the count is 1 and no interface is scanned.
		if ( hasCachedAddress() ) {
			n++;    // return [cached] address
			
		} else {
			try {
				Enumeration<NetworkInterface> ifEnum = NetworkInterface.getNetworkInterfaces();
				while( ifEnum.hasMoreElements() ) {
					NetworkInterface nif = ifEnum.nextElement();
					String name = nif.getName();
					
					// We only care about the interface names for wifi and ethernet
					if ( name.startsWith("wlan") || name.startsWith("eth") || (wifiApEnabled && name.startsWith("ap")) ) {
						Enumeration<InetAddress> addrEnum = nif.getInetAddresses();
						while( addrEnum.hasMoreElements() ) {
							InetAddress addr = addrEnum.nextElement();
							// Every usable address is counted, so one interface can add more than
							// one.
							if ( isUsable(addr) ) n++;
						}
					}
				}
				
			} catch (Exception e) {
				Log2.logException("HostInterface", e);
			}
		}
		return n;
	}
		
	/**
	 * Find local address on this host.
	 *
	 * @return the string of the local address
	 */
	public static final String getLocalAddress() {
		String addr = "";    // empty if none is found
		
		if ( hasCachedAddress() ) {
			addr = cachedAddress; // return [cached] address
			
		} else {
			try {
				// Find first address in first wifi/ethernet interface
				Enumeration<NetworkInterface> ifEnum = NetworkInterface.getNetworkInterfaces();
loopIF:         while( ifEnum.hasMoreElements() ) {
					NetworkInterface nif = ifEnum.nextElement();
					String name = nif.getName();
					
					// We only care about the interface names for wifi and ethernet
					if ( name.startsWith("wlan") || name.startsWith("eth") || (wifiApEnabled && name.startsWith("ap")) ) {
						Enumeration<InetAddress> addrEnum = nif.getInetAddresses();
						while( addrEnum.hasMoreElements() ) {
							InetAddress iAddr = addrEnum.nextElement();
							if ( isUsable(iAddr) ) {
								addr = iAddr.getHostAddress();
								break loopIF;
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
		// Empty when nothing usable is found or the scan throws; otherwise the first match in
		// enumeration order.
		return addr;
	}
}
