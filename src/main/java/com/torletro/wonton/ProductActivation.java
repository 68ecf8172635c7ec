/*
 * Checks activation codes with a native validator and keeps activation state in the default shared
 * preferences. A code is tried against the cloud product configuration first, then the non-cloud
 * one, and the kind that accepts it is stored as a label under isCloudOrNot. isActivated is true
 * when the activation config is zero or the stored flag is set; setActivated writes that flag and
 * updates related application preferences.
 */
package com.torletro.wonton;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;

import java.util.Locale;

public class ProductActivation 
{
	/**
	 * Runs when the class initializes, so the first use of any member needs the activation-jni
	 * library.
	 */
	static
	{
		System.loadLibrary("activation-jni");
	}
	
	private static final String TAG = ProductActivation.class.getSimpleName();

	public static int validateCode(String activationCode) 
	{
		// Locale.US makes uppercasing independent of the device locale; configuration strings are
		// uppercased the same way.
		String code = activationCode.toUpperCase(Locale.US);
		int ret = validateAndStore(code,
				getConfigString(R.string.CONFIG_PRODUCT_CODE_CLOUD),
				getConfigString(R.string.CONFIG_PRODUCT_STRING_CLOUD),
				"cloud");
		// A negative result means rejected, and only then is the non-cloud configuration tried, so
		// a code valid for both is stored as cloud.
		if (ret < 0) {
			ret = validateAndStore(code,
					getConfigString(R.string.CONFIG_PRODUCT_CODE),
					getConfigString(R.string.CONFIG_PRODUCT_STRING),
					"nonCloud");
		}
		return ret;
	}
	
	/**
	 * Returns true only the first time it runs against these preferences; it then stores false for
	 * every later call.
	 */
	public static boolean consumeFirstLaunch() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		final boolean isFirstLaunch = pref.getBoolean("isFirstLaunch", true);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isFirstLaunch", false);
		editor.apply();
		return isFirstLaunch;
	}

	public static boolean isActivated() 
	{
		// When activation is disabled in the config, the product counts as activated.
		return !isActivationEnabled()
				|| PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getBoolean("isProductActivated", false);
	}

	public static void setActivated(boolean activated)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
		// Deactivating also resets the stored kind to nonCloud.
		if (!activated)
			editor.putString("isCloudOrNot", "nonCloud");
		editor.putBoolean("isProductActivated", activated);
		editor.apply();
		ApplicationPreferences ap = ApplicationPreferences.getInstance(App.getAppContext());
		ap.setEnableDTSIAP(activated);
		ap.setAdMobIsShown(false);
	}

	private static String getConfigString(int code) 
	{
		return App.getResString(code).toUpperCase(Locale.US);
	}

	private static int validateAndStore(String code, String secret, String salt, String label) 
	{
		// Any non-negative result counts as valid and records which configuration accepted the
		// code.
		int ret = validateActivationKey(secret, salt, code);
		if (ret >= 0) 
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
			editor.putString("isCloudOrNot", label);
			editor.apply();
		}
		return ret;
	}

	public static boolean isActivationEnabled() 
	{
		return App.getResInteger(R.integer.CONFIG_ACTIVATION) != 0;
	}

	/**
	 * The same label stored under isCloudOrNot when a cloud configuration accepts a code.
	 */
	public static String getCloudLabel() 
	{
		return "cloud";
	}
	
	private static native int validateActivationKey(String secret, String salt, String key);
}
