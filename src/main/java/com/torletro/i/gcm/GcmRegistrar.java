/*
 * Gets a Google Cloud Messaging registration id, reusing the one saved in preferences unless the
 * stored app version code differs from the installed one. Either way the id goes through
 * storeRegistrationId, which writes it with NetworkManager.createRegFile and then hands it to the
 * listener's onComplete. A new registration picks one of three sender ids from the free and bundle
 * config flags, then saves the version code and the id for later runs. An IOException while
 * registering ends in onError instead.
 */
package com.torletro.i.gcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.network2.NetworkManager;
import com.torletro.i.api.ApiError;
import com.torletro.i.api.ApiTask;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.PreferenceUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/** {@link ApiTask} for registering with Google Cloud Messaging. */
public class GcmRegistrar extends ApiTask {
	private static final String tag = GcmRegistrar.class.getSimpleName();

	/**
	 * A missing package becomes an unchecked RuntimeException, which run does not catch.
	 */
	private static int getVersionCode(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private final Context context;
	private final NetworkManager api;
	private final GcmCallback listener;

	/**
	 * Constructor.
	 *
	 * @param context
	 *            Application context
	 * @param api
	 *            {@link NetworkManager}
	 * @param listener
	 *            {@link GcmCallback} to handle success(onComplete) and failure(onError) response.
	 */
	public GcmRegistrar(Context context, NetworkManager api, GcmCallback listener) {
		this.context = context;
		this.api = api;
		this.listener = listener;
	}

	@Override
	public final void run() {
		final Context context = this.context;
		try {
			String regid = PreferenceUtils.getString2("registration_id", "", context);
			if (regid.isEmpty()) {
				Log.i(tag, "Registration not found.");
				regid = "";
			} else {
				if (context == null) {
					throw new NullPointerException("Parameter can not be null.");
				}
				// A missing stored version reads as 0, so an id saved without a version is
				// registered again unless the installed versionCode is also 0.
				if (context.getSharedPreferences("YOUPERFECT_ANDROID_SETTING", 0).getInt("appVersion", 0) != getVersionCode(context)) {
					Log.i(tag, "App version changed.");
					regid = "";
				}
			}
			if (regid.isEmpty() == false) {
				Log.i(tag, "read registration ID");
				Log.e(tag, "regID read");
				storeRegistrationId(regid);
			} else {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				// The free flag is tested first, so it wins when both flags are set.
				if (App.getResBoolean(R.integer.CONFIG_IS_FREE_VER)) {
					regid = gcm.register("YOUR_GCM_SENDER_ID_FREE");
				} else if (App.getResBoolean(R.integer.CONFIG_IS_BUNDLE_VER)) {
					regid = gcm.register("YOUR_GCM_SENDER_ID_BUNDLE");
				} else {
					regid = gcm.register("YOUR_GCM_SENDER_ID");
				}
				Log.e(tag, "regID received");
				// The version is saved only after register returns, so a failed registration
				// leaves the earlier stored values for the next run.
				final int appVersion = getVersionCode(context);
				if (context != null) {
					context.getSharedPreferences("YOUPERFECT_ANDROID_SETTING", 0).edit().putInt("appVersion", appVersion).commit();
				}
				PreferenceUtils.saveString("registration_id", regid, context);
				storeRegistrationId(regid);
			}
		} catch (final IOException e) {
			Log.e(tag, "registerInBackground() failed, msg: ", e);
			listener.onError(new ApiError(null, e));
		}
	}

	/**
	 * The file is written before the listener is told, so onComplete sees the id already stored.
	 */
	private void storeRegistrationId(final String regid) {
		NetworkManager.createRegFile(regid, context);
		listener.onComplete(regid);
	}

	@Override
	@Deprecated
	public final void fail(ApiError error) {
		listener.onError(error);
	}
}
