/*
 * Exposes device, network, media-scan and file queries to page script through methods marked as
 * JavaScript interfaces, with static twins and helpers for Java callers. The constructor opens a
 * MediaScannerConnection whose listener, MediaScanListener, reads this object's host and
 * scanCallback fields, so those are state shared between the two classes. Settings screens are
 * launched for a result with request codes 102 and 104. The public result methods then call the
 * script function whose name was stored at launch. release disconnects the scanner and clears
 * host, after which the listener stops reporting scans because it checks for a null host.
 */
package com.torletro.huf4android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.torletro.common.Releasable;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.util.Logger;
import com.torletro.util.MediaUtils;
import com.torletro.util.NetworkAddresses;

public class DisplayUtils implements Releasable {
    /**
     * Package-visible so MediaScanListener logs under the same tag.
     */
    static final String logTag = DisplayUtils.class.getSimpleName();
	HufHost host;

	/**
	 * Script function names stored at launch and called when the matching settings result arrives;
	 * null means nobody is notified.
	 */
	private String wifiCallback = null;
	private String miracastCallback = null;
    /**
     * Package-private so MediaScanListener can read it and reset it to null after one report; each
     * scanMedia call overwrites it, so only the latest callback is answered.
     */
    String scanCallback = null;

	private MediaScannerConnection scannerConnection;

	public DisplayUtils(HufHost host) {
		this.host = host;
		// connect is asynchronous, so a scanMedia call made before the service binds only logs an
		// error instead of scanning.
		scannerConnection = new MediaScannerConnection(host, new MediaScanListener(this));
		scannerConnection.connect();
	}

	@Override
	public void release() {
		// Guarded because the connection may never have bound.
		if (scannerConnection.isConnected())
			scannerConnection.disconnect();
		this.host = null;
	}

	@JavascriptInterface
	public String getLocalIPList() {
		// Builds a JSON array by string concatenation, e.g. two addresses give ["a","b"] and zero
		// addresses give "[]".
		int count = NetworkAddresses.countAddresses();
		String iplist = "[";
		for (int i = 0; i < count; i++) {
			// A comma goes before every element except the first.
			if (i > 0)
				iplist += ",";
            String addr = NetworkAddresses.getHostAddress(i);
			iplist += "\"" +addr+ "\"";
            Logger.log("d", logTag, addr);
		}
		iplist += "]";
        Logger.log("d", logTag, iplist);
		return iplist;
	}

	@JavascriptInterface
	public int getWifiState() {
		// Returns the raw WifiManager state constant, so script must compare against the
		// platform's numeric values.
		WifiManager wm = (WifiManager) App.getAppContext().getSystemService(Context.WIFI_SERVICE);
		return wm.getWifiState();
	}

	@JavascriptInterface
	public void startWifiSettings(final String callback) {
		// The callback is stored before launching, so it is set even if the launch fails.
		this.wifiCallback = callback;
		Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
		// This flag clears the settings screen from the task when the task is reset.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		host.startActivityForResult(intent, 102);
	}
	
	/**
	 * Request and result codes are ignored: any result fires the callback, and it stays stored, so
	 * later results fire it again.
	 */
	public void onWifiSettingsResult(int requestCode, int resultCode, Intent intent) {
		if (wifiCallback != null) {
			host.CallJSFunction(wifiCallback, null);
		}
	}

	@JavascriptInterface
	public void startMiracastSettings(final String callback) {
		try {
			// A custom action may have no handler; any Throwable from the launch is logged rather
			// than propagated to the script caller.
			this.miracastCallback = callback;
			Intent intent = new Intent("com.nvidia.settings.MIRACAST_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			host.startActivityForResult(intent, 104);
		}
		catch(Throwable ex) {
			Log.w(logTag, "Error: startMiracastSettings: ", ex);
		}
	}

	public void onMiracastSettingsResult(int requestCode, int resultCode, Intent intent) {
		if (miracastCallback != null) {
			host.CallJSFunction(miracastCallback, null);
		}
	}
	
	/**
	 * Check whether wifi is connected or not
	 */
    public static boolean isWifiConnected(Context context) {
        // Returns false when the device reports no Wi-Fi network info at all.
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo == null) {
        	Log.d("TAG", "isEthernetConnected isWifiConnected netInfo == null");
            return false;
        }
        return netInfo.isConnected();
    }
	
	/**
	 * Script-facing twin of the static version, using the application context.
	 */
	@JavascriptInterface
    public boolean isWifiConnected() {
        ConnectivityManager con = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo == null) {
        	Log.d("TAG", "isEthernetConnected isWifiConnected netInfo == null");
            return false;
        }
        return netInfo.isConnected();
    }
	
	/**
	 * Check whether Ethernet is connected or not
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static boolean isEthernetConnected(Context context) {
		// Returns false for a null context, a missing service, or no Ethernet network info;
		// TYPE_ETHERNET needs the API level named in TargetApi.
		if (context == null)
			return false;
			
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con == null)
			return false;
		NetworkInfo netInfo = con.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		if ( netInfo == null ) {
            return false;
		}
		return netInfo.isConnected();
	}
	
	@JavascriptInterface
    public boolean isEthernetConnected() {
		return isEthernetConnected(App.getAppContext());
    }
	
	/**
	 * True as soon as any network is both available and connected; a null or empty array gives
	 * false.
	 */
	public static boolean isNetworkAvailable(Context context){
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].isAvailable() && info[i].isConnected()) {
                    return true;
                }
            }
        }
	    return false;
	}
	
	/**
	 * check network for auto upload
	 */
	public static boolean checkNetWork(Context context) {
		// Only Wi-Fi or Ethernet qualify, so mobile data alone gives false even when
		// isNetworkAvailable is true.
		if (isWifiConnected(context) || isEthernetConnected(context)) {
			Logger.log("d", logTag, "[checkNetWork] AP can autoupload ");
			return true;
		}
		else {
			Logger.log("d", logTag, "[checkNetWork] AP can not autoupload ");
			return false;
		}		
	}
	
	/**
	 * Same rule as the static version, using the application-context instance checks.
	 */
	@JavascriptInterface
	public boolean checkNetWork() {
		if (isWifiConnected() || isEthernetConnected()) {
			Logger.log("d", logTag, "[checkNetWork] AP can autoupload ");
			return true;
		}
		else {
			Logger.log("d", logTag, "[checkNetWork] AP can not autoupload ");
			return false;
		}		
	}

	public static boolean isBatteryLow(Context context) {
		// Registering a null receiver returns the last sticky battery intent without registering
		// anything.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));  
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);  
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);  
		// For example, level 12 of scale 100 gives 12.0, which is low; level 30 of scale 200 gives
		// 15.0, which is not.
		float batteryPct = level / (float) scale * 100;
		return batteryPct < 15;
	}

	public static boolean isCharging(Context context) {
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Only CHARGING counts; a full battery on a charger reports FULL and gives false.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		return status == BatteryManager.BATTERY_STATUS_CHARGING;
	}

	@JavascriptInterface
	public boolean isWifiApEnabled(){
		WifiManager wm = (WifiManager) App.getAppContext().getSystemService(Context.WIFI_SERVICE);
		try {
			// Looks the method up by name at runtime; any lookup or invocation exception is
			// printed and the method falls through to false.
			Method m = wm.getClass().getMethod("isWifiApEnabled");
			return m != null ? (boolean) (m.invoke(wm)) : false;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Static duplicate of isWifiApEnabled for callers without an instance.
	 */
	@JavascriptInterface
	public static boolean isWifiApEnabledStatic(){
		WifiManager wm = (WifiManager) App.getAppContext().getSystemService(Context.WIFI_SERVICE);
		try {
			Method m = wm.getClass().getMethod("isWifiApEnabled");
			return m != null ? (boolean) (m.invoke(wm)) : false;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return false;
	}

	public void invokeOnCameraFinishCallback() {
	}

	@JavascriptInterface
	public void scanMedia(final String path, final String callback) {
		// Stored even when the scanner is not connected, so a later scan's completion will answer
		// this callback.
		scanCallback = callback;
		if (scannerConnection.isConnected()) {
			// A null MIME type lets the scanner infer the type from the file extension; the result
			// arrives in MediaScanListener.onScanCompleted.
			scannerConnection.scanFile(path, null);
		} else {
			Logger.log("e", logTag, "Media Scanner Connection has not been established");
		}
	}

	@JavascriptInterface
	public void deleteImageThumbnail(String uri) {
		// The id is the text after the last underscore, e.g. "img_1234" gives 1234; with no
		// underscore the whole string is parsed, and non-numeric text throws
		// NumberFormatException.
		long id = Long.valueOf(uri.substring(uri.lastIndexOf('_') + 1));
		ThumbnailCache.removeThumbnail(App.getAppContext().getContentResolver(), id);
	}

	@JavascriptInterface
	public void getHTTPStatus(String ticket, String url, String callbackName) {
		// Each call starts a new thread; ticket and callback name travel with the URL so the
		// script can match the answer to its request.
		new HttpStatusThread(this, url, ticket, callbackName).start();
	}

	@JavascriptInterface
	public String getFilePathByUri(String uriStr){
		Log.i(logTag, "getFilePathByUri: " + uriStr);
		Uri uri = Uri.parse(uriStr);
		return MediaUtils.getFilePathFromUri(host, uri);
	}

	@JavascriptInterface
	public long getFileSizeFromPath(String path){
		return MediaUtils.getFileSize(path);
	}

	public static int pixalFromDp(HufHost context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
	    // The added 0.5 rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
	    return (int) (dp * scale + 0.5f);
	}

    public static int dpFromPixal(HufHost context, int pixal) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Truncates without rounding: 5 px at density 1.5 gives 3.33, so 3 dp, not an exact
        // inverse of pixalFromDp.
        return (int) (pixal / scale);
    }

    /**
     * Resolves a dynamic {@link Drawable} from a theme attribute
     * reference.
     *
     * @param context A {@link Context} to access the
     *                theme and the resources.
     * @param resId   A theme attribute resource id to get
     *                the drawable for.
     * @return The {@link Drawable} for the attribute
     */
    public static Drawable resolveDrawable(Context context, int resId) {
        return obtainThemeDrawable(context, resId);
    }

    private static Drawable obtainThemeDrawable(Context context, int resid) {
        // A one-element attribute array puts the requested attribute at index 0; recycling in
        // finally returns the TypedArray even if getDrawable throws.
        TypedArray arr = context.getTheme().obtainStyledAttributes(new int[]{resid});
        try {
            return arr.getDrawable(0);
        } finally {
            arr.recycle();
        }
    }

	/**
	 * NameNotFoundException means the package is not installed and is swallowed to give false; the
	 * activity list requested by the flag is discarded.
	 */
	public static boolean checkAppInstalled(String pkgName){
		PackageManager pm = App.getAppContext().getPackageManager();
		try {
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
}
