/*
 * Acts as the single entry point to the cloud service and holds the state its tasks share.
 * initialize(ctx) fills, once per process, the static settings that InitTask sends. Each public
 * operation wraps its arguments in a task, submits it to the pool and returns the Future. Every
 * task shown first calls awaitInit, which starts InitTask the first time and blocks until it ends,
 * so endpoint addresses are set before requests go out; AuthorizeTask stores the session token
 * that later tasks send.
 */
package com.torletro.mediacloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse2.PriorityThreadFactory;
import com.torletro.util.MediaUtils;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MediaCloudClient implements MediaCloudService {
	static final String TAG = MediaCloudClient.class.getSimpleName();

	private static MediaCloudClient instance = new MediaCloudClient();

	/**
	 * Defaults hold until initialize overwrites them; InitTask reads these statics when it builds
	 * its request.
	 */
	static String version = "1.0";
	static String versionType = "Android";
	static String buildNumber = "1.0";
	static String srNumber = null;
	static LocaleCode locale = LocaleCode.EN_US;
	static String deviceId = null;

	private boolean initialized = false;
	/**
	 * With a fixed pool of three, the tasks that block in awaitInit hold their threads while
	 * InitTask runs on its own thread, so waiting tasks never keep it from starting.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3, new PriorityThreadFactory("CLS-thread-pool"));
	private ExecutorService initExecutor = Executors.newSingleThreadExecutor(new PriorityThreadFactory("CLS-init-thread"));
	/**
	 * Shared with InitTask and awaitInit, and set back to null after a failed init so the next
	 * caller starts a new attempt.
	 */
	Future initFuture = null;
	/**
	 * Written by AuthorizeTask from the server reply and read by the other tasks that send an
	 * accessToken parameter.
	 */
	String accessToken;
	private boolean initSucceeded = false;
	/** The last authorize request, so that a sign-out can cancel it. */
	private Future authorizeTask = null;

	private MediaCloudClient() {
	}

	/**
	 * Synchronized and guarded by the initialized flag, so repeated or concurrent calls set up the
	 * statics once; if init throws, the flag stays false and the next call tries again.
	 */
	public synchronized static MediaCloudClient initialize(Context ctx) {
		if (!instance.initialized) {
			instance.init(ctx);
		}
		return instance;
	}

	private void init(Context ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Mandatory argument missed: ctx");
		}

		String ver = App.getVersionName();
		if (TextUtils.isEmpty(ver)) {
			// Can't obtain app version, use default.
			ver = buildNumber;
		}
		// Remove build number
		int postfixPos = ver.indexOf(" ");
		// A version name such as "2.1.3 (45)" has a space at index 5, which leaves "2.1.3" as
		// buildNumber.
		if (postfixPos >= 0) {
			ver = ver.substring(0, postfixPos);
		}
		buildNumber = ver;

		// Remove revision number
		postfixPos = ver.indexOf(".", ver.indexOf(".") + 1);
		// Finds the second dot: for "2.1.3" it is at index 3, giving version "2.1", while "2.1" or
		// "2" have no second dot and are used whole.
		if (postfixPos < 0) {
			version = ver;
		} else {
			version = ver.substring(0, postfixPos);
		}

		srNumber = App.getResString(R.string.CONFIG_SR_NUMBER);

		versionType = App.getResString(R.string.CONFIG_VERSION_TYPE);

		// Locale.toString gives forms like "en_US", and an unlisted one such as "en_GB" keeps the
		// previous locale, EN_US by default.
		LocaleCode lc = LocaleCode.fromCode(Locale.getDefault().toString());
		if (lc != null) {
			locale = lc;
		}

		// UUID - a unique identification of the device
		deviceId = UUID.nameUUIDFromBytes(MediaUtils.getDeviceId(ctx).getBytes()).toString();

		// The development URL is chosen when the app's data folder is ready, otherwise the
		// production URL, and it is stored as the "init" endpoint address.
		String deployUrl = App.getResString(App.isDataFolderReady() ? R.string.CLOUD_DEVELOPING_URL : R.string.CLOUD_PRODUCTION_URL);
		ApiEndpoint.setServerName("init", deployUrl);

		initialized = true;
	}

	@Override
	public final synchronized Future startInit() {
		// Submits InitTask only when no attempt is pending or done, so later calls share the same
		// Future until a failure clears it.
		if (initFuture == null) {
			initFuture = initExecutor.submit(new InitTask(this));
		}
		return initFuture;
	}

	/**
	 * Synchronized on the client, so tasks from the pool pass through one at a time; once init has
	 * succeeded, get returns at once.
	 */
	final synchronized void awaitInit() throws Exception {
		startInit();
		try {
			initSucceeded = (Boolean) initFuture.get();
			if (!initSucceeded) {
				initFuture = null;
			}
		} catch (Exception e) {
			initSucceeded = false;
			initFuture = null;
			Log.e(TAG, "init failed: " + e.getMessage());
			// Future.get wraps the task's failure in an ExecutionException, and rethrowing its
			// cause hands callers the original error, such as InitTask's CloudException.
			throw (Exception) e.getCause();
		}
	}

	@Override
	public final Future authorize(String accessToken) {
		Log.v(TAG, "authorize");
		authorizeTask = executor.submit(new AuthorizeTask(this, accessToken));
		return authorizeTask;
	}

	final Future getAuthorizeTask() {
		return authorizeTask;
	}

	@Override
	public final Future signOut() {
		Log.v(TAG, "signOut");
		return executor.submit((Callable) new SignOutTask(this));
	}

	@Override
	public final Future heartBeat(int revision) {
		Log.v(TAG, "heartBeat");
		return executor.submit(new HeartBeatTask(this, revision));
	}

	@Override
	public final Future createFolder(String path, MediaMetadata meta, long clientModified) {
		Log.v(TAG, "createFolder");
		return executor.submit(new CreateFolderTask(this, path, clientModified, meta));
	}

	@Override
	public final Future changes(int revisionFrom, int revisionTo, int pageIndex) {
		Log.v(TAG, "changes");
		return executor.submit(new ChangesTask(this, revisionFrom, revisionTo, pageIndex));
	}

	@Override
	public final Future getUploadRequest(String path, long clientModified, MediaType mediaType, MediaMetadata tags, int totalPartAmount,
			long size) {
		Log.v(TAG, "getUploadRequest");
		return executor.submit(new UploadRequestTask(this, path, clientModified, mediaType, tags, totalPartAmount, size));
	}

	@Override
	public final Future listUpload(String segmentUrl) {
		Log.v(TAG, "listUpload");
		return executor.submit((Callable) new ListUploadTask(this, segmentUrl));
	}

	@Override
	public final Future completeUpload(String segmentUrl, int totalPartAmount) {
		Log.v(TAG, "completeUpload");
		return executor.submit((Callable) new CompleteUploadTask(this, segmentUrl, totalPartAmount));
	}

	@Override
	public final Future abortUpload(String segmentUrl) {
		Log.v(TAG, "abortUpload");
		return executor.submit((Callable) new AbortUploadTask(this, segmentUrl));
	}

	@Override
	public final Future getDownloadRequest(String path) {
		Log.v(TAG, "getDownloadRequest");
		return executor.submit(new DownloadRequestTask(this, path));
	}

	@Override
	public final Future metadata(String[] paths) {
		Log.v(TAG, "metadata");
		return executor.submit((Callable) new MetadataTask(this, paths));
	}

	@Override
	public final Future delete(String path) {
		Log.v(TAG, "delete");
		return executor.submit(new DeleteTask(this, path));
	}

}
