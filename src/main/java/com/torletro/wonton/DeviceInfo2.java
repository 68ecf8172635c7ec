/*
 * Exposes the OS release string and SDK level to JavaScript in a WebView through its annotated
 * getters; both values are read once, at construction. release frees nothing. A static helper
 * reads the Wi-Fi MAC address from the system Wi-Fi service.
 */
package com.torletro.wonton;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.torletro.common.Releasable;

public final class DeviceInfo2 implements Releasable {
    private String osRelease = null;
    private int sdkVersion = 0;

    public DeviceInfo2() {
	osRelease = Build.VERSION.RELEASE;
	sdkVersion = Build.VERSION.SDK_INT;
    }

    @Override
    public void release() {
    }

    @JavascriptInterface
    public String getVersionRelease() {
	return osRelease;
    }

    @JavascriptInterface
    public int getVersionSDK() {
	return sdkVersion;
    }

    /**
     * The Wi-Fi MAC address, which UPnP requests carry so that a server can check its access list.
     */
    public static String getMacAddress(Context context) {
	// Uses the application context so the service lookup does not hold on to an activity context.
	WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	return wifiManager.getConnectionInfo().getMacAddress();
    }
}
