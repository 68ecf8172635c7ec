/*
 * Gives UPnPBridge a Robolectric Wi-Fi state, with a connection address and a DHCP gateway, and
 * checks the strings that callNativeUPnPMethod returns for named methods. The argument text must
 * be an array; otherwise the call returns null instead of throwing.
 */
package com.torletro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/** The network questions that the page asks through HufUPnPNetworkPlugin. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UPnPBridgeTest {

	@Test
	public void answersWithTheWifiAddressesInDottedForm() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The casts are needed because 192 and 168 do not fit in Java's signed byte range.
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, 1, 23 }));
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo holds the address with its lowest byte first: 0xC0 is 192, 0xA8 is 168, then
		// 0x01 and 0x01, which reads as 192.168.1.1.
		dhcp.gateway = 0x0101A8C0;
		shadowOf(wifi).setDhcpInfo(dhcp);

		UPnPBridge network = new UPnPBridge(context);
		assertEquals("192.168.1.23", network.callNativeUPnPMethod("getIpAddress", "[]"));
		assertEquals("192.168.1.1", network.callNativeUPnPMethod("getDefaultGateway", "[]"));
		assertNull(network.callNativeUPnPMethod("getIpAddress", "not an array"));
		// With only an address and a gateway set, getBroadcastAddress also answers null.
		assertNull(network.callNativeUPnPMethod("getBroadcastAddress", "[]"));
	}
}
