/*
 * Sends this device's details to the server's init URL as a UTF-8 form POST and reports the
 * outcome to a DeviceInfoCallback. run builds the form from NetworkManager's common params plus
 * the registration id, time zone, locale, model, maker, screen size, installation id and app
 * version, then parses the reply as a DomainResponse. On an OK status the returned production and
 * test-bed domains go to NetworkManager, and if the test server is then active, run repeats itself
 * once. A non-OK status or any thrown exception ends in callback.onError with an ApiError.
 */
package com.torletro.i.api;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.torletro.huf4android.App;
import com.torletro.network2.NetworkManager;
import com.torletro.network2.ResultStatus;
import com.torletro.wonton.PreferenceUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/** A task for sending the device info to the server. */
public class DeviceInfoTask extends ApiTask {
	private static final String tag = DeviceInfoTask.class.getSimpleName();

	private final DeviceInfoCallback callback;
	/**
	 * Set just before the single repeat in run and never reset, so one task instance repeats its
	 * request at most once over its lifetime.
	 */
	private boolean retried;
	private final Context context;
	private final NetworkManager api;

	/**
	 * Constructor.
	 *
	 * @param context
	 *            Application context.
	 * @param api
	 *            The {@link NetworkManager} singleton.
	 * @param listener
	 *            A {@link DeviceInfoCallback} to be notified of the task's success or failure.
	 */
	public DeviceInfoTask(Context context, NetworkManager api, DeviceInfoCallback listener) {
		this.context = context;
		this.api = api;
		this.callback = listener;
		this.retried = false;
	}

	@Override
	public final void run() {
		Log.i(tag, "run");
		try {
			final Context context = this.context;
			final HttpPost post = new HttpPost();
			// The URL is asked of NetworkManager on every call rather than kept, so the repeated
			// run asks again after setUriDomain has been called.
			final String uriString = NetworkManager.getInitUrl();
			final URI uri = new URI(uriString);
			post.setURI(uri);
			Log.i(tag, "uri: " + uriString);
			final ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			final String hwid = PreferenceUtils.getInstallationId(context);
			NetworkManager.addCommonParams(nameValuePairs);
			nameValuePairs.add(new BasicNameValuePair("phoneid", this.api.registrationId));
			nameValuePairs.add(new BasicNameValuePair("timezone", NetworkManager.getTimeZoneId()));
			nameValuePairs.add(new BasicNameValuePair("sr", "PMA141103-02"));
			final String defaultLocaleString = Locale.getDefault().toString();
			nameValuePairs.add(new BasicNameValuePair("lang", defaultLocaleString));
			final String model = android.os.Build.MODEL;
			nameValuePairs.add(new BasicNameValuePair("model", model));
			final String vendor = android.os.Build.MANUFACTURER;
			nameValuePairs.add(new BasicNameValuePair("vendor", vendor));
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			Point resolution = new Point();
			display.getSize(resolution);
			// Sent as width, an upper-case X, then height; a 1080 by 1920 display gives
			// "1080X1920".
			nameValuePairs.add(new BasicNameValuePair("resolution", (resolution.x + "X" + resolution.y)));
			nameValuePairs.add(new BasicNameValuePair("hwid", hwid));

			final String appVersion = App.getVersionNameSafe();
			nameValuePairs.add(new BasicNameValuePair("appversion", appVersion));

			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			post.setEntity(entity);

			final HttpResponse httpResponse = this.api.httpClient.execute(post);
			final HttpEntity httpEntity = httpResponse.getEntity();
			// The ApiResponse constructor rethrows IOException and JSONException unchecked, so a
			// bad or unreadable body lands in the catch below.
			final DomainResponse response = new DomainResponse(httpEntity);
			final ResultStatus status = response.getStatus();
			if (status != ResultStatus.OK) {
				Log.e(tag, "error");
				// A null exception here makes ApiError.toString report the server status.
				this.callback.onError(new ApiError(status, null));
				return;
			}
			NetworkManager.setUriDomain(response.productionDomain, response.testBedDomain);
			// The first pass that finds the test server active sets retried and reruns the whole
			// request; the second pass goes on to onComplete whatever isTestServer returns, and
			// the inner run catches its own exceptions, so the callback hears once.
			if(NetworkManager.isTestServer()==true && retried==false)
			{
				retried = true;
				this.run();
				return;
			}
			Log.i(tag, "call mCallback.complete()");
			this.callback.onComplete(response);
		} catch (Exception e) {
			Log.e(tag, "calling mCallback.error, Exception: ", e);
			this.callback.onError(new ApiError(null, e));
			Log.e(tag, "called mCallback.error, Exception: ", e);
		} finally {
			Log.i(tag, "finally");
		}
	}

	@Override
	public final void fail(ApiError error) {
		// Forwards an error produced outside run to the same callback, unchanged.
		this.callback.onError(error);
	}
}
