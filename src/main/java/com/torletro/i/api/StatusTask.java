package com.torletro.i.api;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;
import android.util.Pair;

import com.torletro.huf4android.App;
import com.torletro.network2.NetworkManager;
import com.torletro.network2.ResultStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * A task for getting the notice status from the server, reusing a recent response.
 */
public class StatusTask extends ApiTask {
	private static final String tag = StatusTask.class.getSimpleName();

	/** Cache interval between each request to server in seconds */
	private final int cacheSeconds;

	private final StatusCallback callback;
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
	 *            A {@link StatusCallback} to be notified of the task's success or failure.
	 */
	public StatusTask(Context context, NetworkManager api, StatusCallback listener) {
		// 300 seconds, compared with the second-based timestamps stored in App's pair.
		cacheSeconds = 5 * 60;
		this.context = context;
		this.api = api;
		this.callback = listener;

	}

	@Override
	public final void run() {
		Log.i(tag, "run");

		// check time of last status response
		long current = System.currentTimeMillis() / 1000;
		Pair<Long, NoticeStatusResponse> pair = App.getInstance().pair;
		if (pair != null) {
			// A cached response is reused within the interval when it exists.
			if (current - pair.first < cacheSeconds  && pair.second != null) {
				Log.i(tag, "Get status in one hour, hit cache");
				this.callback.onComplete(pair.second);
				return;
			}
		}
		try {
			NoticeStatusResponse response;
			final AndroidHttpClient httpClient = this.api.httpClient;
			final HttpPost post = new HttpPost();
			final URI uri = new URI(NetworkManager.getStatusUrl());
			post.setURI(uri);
			final ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			NetworkManager.addCommonParams(nameValuePairs);
			final String defaultLocaleString = Locale.getDefault().toString();
			nameValuePairs.add(new BasicNameValuePair("lang", defaultLocaleString));
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
			post.setEntity(entity);
			final HttpResponse httpResponse = httpClient.execute(post);
			final HttpEntity httpEntity = httpResponse.getEntity();
			response = new NoticeStatusResponse(httpEntity);
			ResultStatus status = response.getStatus();
			if (status != ResultStatus.OK) {
				Log.e(tag, "call mCallback.error");
				this.callback.onError(new ApiError(status, null));
				return;
			}
			Log.i(tag, "call mCallback.complete()");
			// Only OK responses are cached, together with their fetch time in seconds.
			long now = System.currentTimeMillis()/1000;
			App.getInstance().pair = Pair.create(now, response);
			callback.onComplete(response);
		} catch (final Exception e) {
			Log.e(tag, "exception: ", e);
			this.callback.onError(new ApiError(null, e));
		} finally {
			Log.i(tag, "finally");
		}
	}

	@Override
	public final void fail(ApiError error) {
		this.callback.onError(error);
	}
}
