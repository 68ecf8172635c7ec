/*
 * Lists local network interface addresses filtered by three public static flags. Callers can count
 * the matches or pick one by zero-based index. Both methods walk interfaces and addresses in the
 * same enumeration order, so an index below the count maps to a matching address as long as the
 * interfaces do not change between calls. A non-empty cachedAddress replaces the enumeration,
 * making it the single address.
 */
package com.torletro.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetworkAddresses {
    /**
     * With these defaults, loopback and IPv6 addresses are skipped and non-loopback IPv4 addresses
     * are kept.
     */
    public static boolean allowLoopback = false;
    public static boolean excludeIpv6 = true;
    public static boolean excludeIpv4 = false;

    private static String cachedAddress = "";

    private static final boolean hasCachedAddress() {
        return cachedAddress.length() > 0;
    }

    /**
     * An address passes only if all three filters allow it. Under the defaults, a loopback IPv4
     * address fails the first test, any IPv6 address fails the second, and a non-loopback IPv4
     * address passes.
     */
    private static final boolean isUsableAddress(InetAddress addr) {
        if ((allowLoopback) || (!addr.isLoopbackAddress()))
            if ((!excludeIpv6) || (!(addr instanceof Inet6Address)))
                if ((!excludeIpv4) || (!(addr instanceof Inet4Address)))
                    return true;
        return false;
    }

    public static final int countAddresses() {
        int count = 0;
        if (hasCachedAddress())
            count++;
        else {
            try {
                Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
                while (networks.hasMoreElements()) {
                    NetworkInterface network = networks.nextElement();
                    Enumeration<InetAddress> addresses = network.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (isUsableAddress(addr))
                            count++;
                    }
                }
            } catch (Exception e) {
                // On an enumeration error, the warning is logged and the count reached so far is
                // returned.
                Logger.log("w", "HostInterface", e.getLocalizedMessage());
            }
        }
        return count;
    }

    /**
     * Walks the same order as countAddresses and skips index usable addresses. With usable
     * addresses A then B, index 1 skips A and returns B's text form.
     */
    public static final String getHostAddress(int index) {
        if (hasCachedAddress())
            return cachedAddress;
        else {
            int remaining = index;
            try {
                Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
                while (networks.hasMoreElements()) {
                    NetworkInterface network = networks.nextElement();
                    Enumeration<InetAddress> addresses = network.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (isUsableAddress(addr)) {
                            if (remaining > 0)
                                remaining--;
                            else
                                return addr.getHostAddress();
                        }
                    }
                }
            } catch (Exception ignore) {
            }
            // An index at or beyond the number of usable addresses, or an enumeration error,
            // yields an empty string.
            return "";
        }
    }
}
