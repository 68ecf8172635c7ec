package com.torletro.i.api;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.torletro.network2.NetworkManager;
import com.torletro.network2.ResultStatus;
import com.torletro.spark.database.DatabaseManager;
import com.torletro.spark.database.Notice;
import com.torletro.spark.database.DatabaseCache;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * A task for getting a page of notices, from the local cache where possible and else from the server.
 */
public class NoticeListTask extends ApiTask {

	private String tag = NoticeListTask.class.getName();

	/** Task callback */
	private final NoticeCallback callback;
	/** Last update time */
	private final Date since;
	/** The offset of the page job */
	private final int offset;
	/** The max notice count number per request to server */
	private final int pageSize;
	/** Component for web service communication */
	private final NetworkManager api;
	/** The flag to determine whether to clear local cache or not */
	private final boolean refresh;
	/** The last id of the whole notice list for this update */
	private final long lastId;

	/**
	 * Constructor.
	 *
	 * @param api
	 *          The {@link NetworkManager} singleton.
	 * @param since
	 *          Last update time.
	 * @param offset
	 *          The offset of the list
	 * @param refresh
	 *          The flag to determine whether to clear local cache or not
	 * @param listener
	 *            A {@link NoticeCallback} to be notified of the task's success or failure.
	 */
	public NoticeListTask(NetworkManager api, Date since, int offset, boolean refresh, long lastId, NoticeCallback listener) {
		this.api = api;
		this.since = since;
		this.offset = offset;
		this.pageSize = 15;
		this.refresh = refresh;
		this.callback = listener;
		this.lastId = lastId;
	}

	@Override
	public final void run() {
		Log.i(tag, "run");
		int startRetrieve = offset;
		DatabaseCache cache = DatabaseManager.getCache();
		ArrayList<Notice> notice = new ArrayList<>();
		getCache: {
			{
				// The cache is skipped on refresh, so a refresh run always goes
				// on to the server request.
				if (refresh) {
					break getCache;
				}
				{
					int i;
					// Reads consecutive cached notices from offset on, stopping at the first gap.
					for (i = 0; i < pageSize; ++i) {
						Notice tempNotice = cache.getNotice(startRetrieve);
						if (tempNotice == null) {
							break;
						}
						notice.add(tempNotice);
						startRetrieve++;
					}
					// A full page from the cache is returned without contacting the server.
					if (i == pageSize) {
						NoticeListResponse cacheResponse = new NoticeListResponse();
						cacheResponse.notices = notice;
						callback.onComplete((cacheResponse));
						return;
					}
					// A short page is enough if it reaches lastId, e.g. offset 10 and lastId 14
					// read five notices, leaving startRetrieve at 15.
					if (startRetrieve == lastId + 1) {
						NoticeListResponse cacheResponse = new NoticeListResponse();
						cacheResponse.notices = notice;
						callback.onComplete((cacheResponse));
						return;
					}
				}
			}
		}
		// Fetches only the rest of the page, e.g. 4 cached of 15 gives 11 starting at index offset
		// + 4.
		int missingCount = pageSize - (startRetrieve - offset);
		try {
			try {
				NoticeListResponse response;
				final AndroidHttpClient httpClient = api.httpClient;
				final Locale defaultLocale = Locale.getDefault();
				final String defaultLocaleString = defaultLocale.toString();
				final HttpPost post = new HttpPost();
				final URI uri = new URI(NetworkManager.getNoticesUrl());
				post.setURI(uri);
				final ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("lang", defaultLocaleString));
				NetworkManager.addCommonParams(nameValuePairs);
				String sdate = NetworkManager.dateFormat.format(since);
				nameValuePairs.add(new BasicNameValuePair("sdate", sdate));
				nameValuePairs.add(new BasicNameValuePair("sindex", String.valueOf(startRetrieve)));
				nameValuePairs.add(new BasicNameValuePair("count", String.valueOf(missingCount)));
				final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
				post.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(post);
				final HttpEntity httpEntity = httpResponse.getEntity();
				// The response prepends the cached notices, so the server's entries start at
				// position startRetrieve - offset.
				response = new NoticeListResponse(httpEntity, notice);
				final ResultStatus status = response.getStatus();
				if (status != ResultStatus.OK) {
					Log.e(tag, "call mCallback.error");
					callback.onError(new ApiError(status, null));
					return;
				}
				Log.d(tag, "call mCallback.complete()");
				if(refresh)
					cache.db.delete("NoticeCache", null, null);
				Iterator<Notice> iterator = response.notices.iterator();
				int id = offset;
				while (iterator.hasNext()) {
					Notice newNotice = iterator.next();
					// Only server entries are written; prepended cached entries are skipped, and
					// null parse failures are stored as well.
					if (id >= startRetrieve) {
						cache.putNotice(id, newNotice);
					}
					++id;
				}

				callback.onComplete(response);
			} catch (final Exception e) {
				Log.e(tag, "exception:", e);
				callback.onError(new ApiError(null, e));
			}
		} finally {
			Log.i(tag, "finally");
		}
	}

	@Override
	public final void fail(ApiError error) {
		callback.onError(error);
	}
}
