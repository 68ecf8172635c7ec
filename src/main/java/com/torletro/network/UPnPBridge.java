/*
 * Offers WebView JavaScript one entry point that parses an argument string into an ArgumentList,
 * copies its items into an array, and answers with Wi-Fi details picked by method name, all as
 * strings. The Context is kept in a ContextHolder for the system-service lookups. release does
 * nothing.
 */
package com.torletro.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.JavascriptInterface;

import com.torletro.appcontext.ContextHolder;
import com.torletro.common.Releasable;
import com.torletro.upnp.common.ArgumentList;
import com.torletro.upnp.common.UPnPException;

public class UPnPBridge implements Releasable
{
	private ContextHolder contextHolder = null;

	public UPnPBridge( Context context )
	{
		contextHolder = new ContextHolder( context );
	}

	public void release()
	{
	}

	/**
	 * Returns null for an unknown method name, or when building the ArgumentList throws
	 * UPnPException.
	 */
	@JavascriptInterface
	public String callNativeUPnPMethod( String methodName, String arrayString )
	{
		ArgumentList    argumentList = null;
		int             idx;
		String          returnValue = null;

		try
		{
			argumentList = new ArgumentList(arrayString);

			// Setup the method parameters
			int            totalSize = argumentList.items.size();
			// Null rather than an empty array when the list has no items.
			Object[]       methodArgs = totalSize > 0 ? new Object[totalSize] : null;

			for (idx = 0; idx < totalSize; ++idx)
			{
				methodArgs[idx] = argumentList.get(idx);
			}

			if (methodName.equals("getIpAddress"))
			{
				WifiManager wifiManager = (WifiManager) contextHolder.context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ip = wifiInfo.getIpAddress();

				// The address holds its first octet in the lowest byte
				returnValue = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
			}
			else if (methodName.equals("getMacAddress"))
			{
				WifiManager wifiManager = (WifiManager) contextHolder.context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				returnValue = wifiInfo.getMacAddress();
			}
			else if (methodName.equals("getSSID"))
			{
				WifiManager wifiManager = (WifiManager) contextHolder.context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				returnValue = wifiInfo.getSSID();
			}
			else if (methodName.equals("getDefaultGateway"))
			{
				WifiManager wifiManager = (WifiManager) contextHolder.context.getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				int gateway = dhcpInfo.gateway;

				// The gateway uses the same byte order as the IP address, lowest byte first.
				returnValue = String.format("%d.%d.%d.%d", (gateway & 0xff), (gateway >> 8 & 0xff), (gateway >> 16 & 0xff), (gateway >> 24 & 0xff));
			}
		}
		catch (UPnPException ex)
		{
			ex.printStackTrace();
		}

		return returnValue;
	}
}
