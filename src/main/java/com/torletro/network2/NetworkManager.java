/*
 * Runs network API tasks one at a time from a deque, and requires a successful init request before
 * any other task runs. addTask enqueues a task and, when the queue is idle, calls runNext. Each
 * run goes through AsyncTaskRunner on a single-thread executor. The shared taskCallback then calls
 * runNext again on error or completion, so the queue drains one task per step until it is empty
 * and the state returns to IDLE. Retrying callbacks put their task back at the head of the queue.
 * Static helpers pick production or test endpoints, build common request parameters and choose
 * user-facing error text.
 */
package com.torletro.network2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.i.api.ApiError;
import com.torletro.i.api.ApiTask;
import com.torletro.i.api.DeviceInfoCallback;
import com.torletro.i.api.DeviceInfoTask;
import com.torletro.i.api.DomainResponse;
import com.torletro.i.gcm.GcmCallback;
import com.torletro.i.gcm.GcmRegistrar;
import com.torletro.network2.notice.BrowserPage;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.PreferenceUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.message.BasicNameValuePair;

/**
 * Manage initialization task and other tasks with queue and serialized scheme.
 */
public final class NetworkManager {

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	/**
	 * This directory on external storage holds both the test-server marker file and the
	 * registration id file.
	 */
	public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vendor/pmp";
	private static final String testServerConfigPath = NetworkManager.storageDir + "/testserver.config";
	private static final String regIdFilePath = NetworkManager.storageDir + "/regid.txt";

	private static boolean enabled = true;

	/**
	 * setUriDomain replaces this value; until then the endpoint getters build on this default.
	 */
	private static String baseUrl = "https://app.vendor.example";

	/**
	 * Only the existence of testserver.config matters; its contents are never read. The file's
	 * presence selects the test endpoint.
	 */
	public static boolean isTestServer() {
		File file = new File(testServerConfigPath);
		boolean isTestServer = file.exists();
		if (isTestServer) {
			Log.i("NetworkManager", "test server");
		}
		else {
			Log.i("NetworkManager", "production server");
		}
		return isTestServer;
	}

	/**
	 * This works only in test-server mode. It rewrites regid.txt with the registration id, two
	 * line separators and then the installation id; write failures are only logged.
	 */
	public static void createRegFile(String regId, Context context) {

		if (isTestServer() == false) {
			return;
		}

		File f = new File(regIdFilePath);
		// Deleting first replaces any stale file; delete() simply returns false when there is
		// none.
		f.delete();

		File parentFile = f.getParentFile();
		// The file is written only if the parent directory exists or can be created.
		if (parentFile.exists() || parentFile.mkdirs()) {
			BufferedWriter bw = null;
			try {
				f.createNewFile();
				bw = new BufferedWriter(new FileWriter(f));
				bw.write(regId);
				String installationId = PreferenceUtils.getInstallationId(context);
				bw.write(App.lineSeparator);
				bw.write(App.lineSeparator);
				bw.write(installationId);
			} catch (IOException e) {
				Log.i("NetworkManager", "[createRegFile] exception");
			}
			finally {
				if (bw != null) {
					// Flush and close each have their own try block, so a failed flush still lets
					// close run and release the file.
					try {
						bw.flush();
					}catch (IOException e) {
						Log.e("NetworkManager", "[createRegFile] bw.flush() exception");
					}
					try {
						bw.close();
					}catch (IOException e) {
						Log.e("NetworkManager", "[createRegFile] bw.close() exception");
					}
				}
			}
		}
	}

	/**
	 * Call this before the getters below, because each of them appends a fixed path to baseUrl.
	 */
	public static void setUriDomain(String productionUri, String testUri) {
		baseUrl = isTestServer() ? testUri : productionUri;

		Log.i("NetworkManager", "sUriDomain: " + baseUrl);
	}

	public static String getInitUrl() {
		return baseUrl + "/service/V2/init";
	}

	public static String getStatusUrl() {
		return baseUrl + "/service/V2/getStatus";
	}

	public static String getNoticesUrl() {
		return baseUrl + "/service/V2/getNotices";
	}

	public static String getTimeZoneId() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Appends platform, product, version and versiontype pairs to the caller's list. The last
	 * three values come from string resources.
	 */
	public static void addCommonParams(List apiParams) {
		apiParams.add(new BasicNameValuePair("platform", "Android"));
		apiParams.add(new BasicNameValuePair("product", App.getResString(R.string.CONFIG_PRODUCT_NAME)));
		apiParams.add(new BasicNameValuePair("version", App.getResString(R.string.CONFIG_PRODUCT_VERSION)));
		apiParams.add(new BasicNameValuePair("versiontype", App.getResString(R.string.CONFIG_PRODUCT_VERSION_TYPE)));

		Log.i("NetworkManager", "testing log version type " + App.getResString(R.string.CONFIG_PRODUCT_VERSION_TYPE));
	}

	/**
	 * This is the completion hook for queued runs. Both error and completion advance the queue, so
	 * one failing task does not stop the rest. Cancellation only logs and does not call runNext.
	 */
	final ResultCallback2 taskCallback = new ResultCallback2() {

		@Override
		public void onCancelled(Object result) {
			Log.d("NetworkManager", "cancel");
		}

		@Override
		public void onError(Object result) {
			Log.e("NetworkManager", "runNext");
			runNext();
		}

		@Override
		public void onComplete(Object result) {
			Log.i("NetworkManager", "runNext");
			runNext();
		}

	};

	/**
	 * This is set only when App.isEnabled, and it is cleared once registration completes.
	 */
	GcmRegistrar registerTask = null;

	DeviceInfoTask initTask;

	/**
	 * This stays null until the first successful init.
	 */
	RevisionState revisionState;

	DomainResponse initResult;   // Init success when this object is not null

	/**
	 * The callbacks that want to receive state of initialization.
	 */
	private ArrayList revisionCallbacks = new ArrayList();

	/**
	 * The callbacks that want to receive new badge added.
	 */
	private final ArrayList badgeListeners = new ArrayList();

	/**
	 * With a single thread, the background work of queued runs never overlaps.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1);

	public final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android UserAgent");

	/**
	 * A deque lets retries, and a task deferred behind init, jump to the front with addFirst.
	 */
	final Deque<ApiTask> taskQueue = new LinkedBlockingDeque<ApiTask>();

	/**
	 * The state of the task queue.
	 */
	private int state = NetworkState.IDLE;

	/**
	 * The registration callback sets this, or sets it to the installation id once registration
	 * retries run out.
	 */
	public String registrationId;

	public final BrowserPage eventSource = new BrowserPage(this);

	// for retry delays
	final Random random = new Random(new Date().getTime());

	/**
	 * Creates the GCM registration task (if enabled) and the init task and
	 * queues them.
	 */
	public NetworkManager(Context context) {
		// When App.isEnabled is false, registerTask stays null and nothing is queued for
		// registration.
		if (App.isEnabled) {
			registerTask = new GcmRegistrar(context, this, new GcmCallback() {
				// for GcmRegistrar retry
				private int retryCount = 3;

				@Override
				public final void onCancelled(Object result) {
					Log.e("NetworkManager", "mRegisterTask cancel");
				}

				@Override
				public final void onError(Object result) {
					Log.e("NetworkManager", "mRegisterTask error:" + ((ApiError)result).toString());

					// retryCount starts at 3, so retries happen at counts 3, 2 and 1. The fourth
					// failure falls back to the installation id.
					if (retryCount <= 0) {
						// give up and use installationId instead
						Log.e("NetworkManager", "mRegisterTask retryCount <= 0");
						registrationId = PreferenceUtils.getInstallationId(context);
						Log.e("NetworkManager", "mRegisterTask use installation ID instead:" + registrationId);
					} else {
						Log.e("NetworkManager", "mRegisterTask try again: " + retryCount);
						retryCount--;
						// addFirst makes the retry the next task taken, ahead of init and any
						// other queued task.
						taskQueue.addFirst(registerTask);

						try {
							// nextInt(1000) gives 0 to 999, so the pause is 1000 to 1999 ms; for
							// example, 250 gives 1250 ms. The sleep blocks whichever thread
							// delivers onError.
							int time = random.nextInt(1000) + 1000;
							Log.e("NetworkManager", "mRegisterTask sleep: " + time);
							Thread.sleep(time);
						} catch (InterruptedException e) {
							Log.e("NetworkManager", "mRegisterTask InterruptedException:", e);
						}
					}
				}

				@Override
				public final void onComplete(Object result) {
					String registrationId = ((String)result);

					Log.i("NetworkManager", "mRegisterTask complete");
					NetworkManager.this.registrationId = registrationId;
					NetworkManager.this.registerTask = null;
				}
			});
		}

		// The init task is always created and queued. Its callback stores initResult, which
		// runNext checks before running any other task.
		initTask = new DeviceInfoTask(context, this, new DeviceInfoCallback() {
			// for DeviceInfoTask retry
			private int retryCount = 3;

			@Override
			public final void onCancelled(Object result) {
				Log.e("NetworkManager", "InitTask cancel");

				// Cancellation still notifies revision listeners, with whatever revisionState
				// currently holds.
				notifyRevisionState();
			}

			@Override
			public final void onError(Object result) {
				Log.e("NetworkManager", "InitTask error " + ((ApiError)result).toString());

				// Set init result to error
				initResult = null;

				// Init gets the same budget as registration: three retries. After that, listeners
				// are notified with revisionState, which is still null if init never succeeded.
				if (retryCount <= 0) {
					Log.e("NetworkManager", "mInitTask retryCount <= 0");
					notifyRevisionState();
				}
				else {
					Log.e("NetworkManager", "InitTask init again: " + retryCount);
					retryCount--;
					taskQueue.addFirst(initTask);

					try {
						int time = random.nextInt(1000) + 1000;
						Log.e("NetworkManager", "InitTask sleep:" + time);
						Thread.sleep(time);
					} catch (InterruptedException e) {
						Log.e("NetworkManager", "InitTask InterruptedException");
					}
				}
			}

			@Override
			public final void onComplete(Object result) {
				DomainResponse domainResponse = (DomainResponse) result;
				Log.i("NetworkManager", "InitTask complete");
				initResult = domainResponse;

				// RevisionState is built before notifying, so listeners receive the new revisions.
				revisionState = new RevisionState(initResult);
				notifyRevisionState();

				// runNext uses initTask only while initResult is null, and initResult has just
				// been set.
				initTask = null;
			}
		});

		// Prepare at the beginning because init task must be finished before any network operation
		// Add registration task into queue if enabled
		if (registerTask != null) {
			// Registration is added first, so with an idle queue it starts at once and init waits
			// behind it.
			this.addTask(registerTask);
		}

		// Add init task into queue
		this.addTask(initTask);
	}

	/**
	 * This method is synchronized with runNext, so the BUSY check and the start of a run cannot
	 * interleave. While a run is in progress, the new task waits in the queue until taskCallback
	 * reaches it.
	 */
	public final synchronized void addTask(ApiTask task) {
		this.taskQueue.add(task);
		if (this.state == NetworkState.BUSY) {
			Log.i("NetworkManager", "[add] State.BUSY");
			return;
		}
		this.state = NetworkState.BUSY;
		Log.i("NetworkManager", "[add] runNext");
		this.runNext();
	}

	/**
	 * Each call takes one task; taskCallback calls this again after each run. The state becomes
	 * IDLE only when the queue is empty, so the next addTask starts the queue again.
	 */
	final synchronized void runNext() {
		int size = this.taskQueue.size();
		Log.i("NetworkManager", "[runNext] size: " + size);
		if (size <= 0) {
			this.state = NetworkState.IDLE;
			return;
		}

		final ApiTask task = this.taskQueue.remove();
		Log.i("NetworkManager", "[runNext] first: " + task);

		// After a successful init, every task runs directly.
		if (this.initResult != null) {
			new AsyncTaskRunner(task, this.taskCallback).executeOnExecutor(this.executor);
		} else {
			// Registration and init tasks may run before init succeeds. Any other task first
			// triggers another init run.
			if ((task instanceof GcmRegistrar) || (task instanceof DeviceInfoTask)) {
				new AsyncTaskRunner(task, this.taskCallback).executeOnExecutor(this.executor);
			} else {
				Log.i("NetworkManager", "[runNext] not initialized, run asyncInitTask");
				// This runs initTask outside the queue, then decides the waiting task's outcome
				// from initResult, which initTask's own callback sets.
				new AsyncTaskRunner(this.initTask, new ResultCallback2() {
					@Override
					public final void onCancelled(Object result) {
						/**
						 * Currently, asyncInitTask is AsyncTaskRunner, it will
						 * never be cancelled.
						 */
						Log.e("NetworkManager", "[runNext] Not expected code path, " + "asyncInitTask can't be cancelled");
						NetworkManager.this.taskCallback.onCancelled(result);
					}

					@Override
					public final void onError(Object result) {
						// If init throws, the waiting task is failed with that exception and the
						// queue moves on.
						task.fail(new ApiError(null, (Exception) result));
						NetworkManager.this.taskCallback.onError((Exception) result);
					}

					@Override
					public final void onComplete(Object result) {
						// Finishing without an exception is not enough; success means the init
						// callback stored initResult. On success, the task goes back to the head
						// of the queue and runNext picks it up; otherwise it fails with a generic
						// error.
						if (initResult != null) {
							taskQueue.addFirst(task);
							taskCallback.onComplete(result);
						} else {
							Exception exception = new Exception("NetworkManager can't initialize.");
							task.fail(new ApiError(null, exception));
							taskCallback.onError(exception);
						}
					}
				}).executeOnExecutor(this.executor);
			}
		}
	}

	/**
	 * Duplicate listeners are ignored, so each listener is notified once per notifyNewBadge call.
	 */
	public final synchronized void addBadgeListener(final BadgeListener listener) {
		if (!this.badgeListeners.contains(listener)) {
			this.badgeListeners.add(listener);
		}
	}

	public final synchronized void removeBadgeListener(final BadgeListener listener) {
		if (this.badgeListeners.contains(listener)) {
			this.badgeListeners.remove(listener);
		}
	}
	public final synchronized void notifyNewBadge() {
		// Listeners run on the caller's thread while this object's lock is held.
		for (final Object badgeListener : this.badgeListeners) {
			final BadgeListener listener = (BadgeListener) badgeListener;
			listener.onNewBadgeAdded();
		}
	}

	/* RevisionState */
	final synchronized void notifyRevisionState() {
		// Each registered callback gets one onComplete call with the current revisionState. The
		// list is then cleared, so a callback must register again to hear about the next
		// notification.
		Log.i("NetworkManager", "[onGetRevisionState] list size: " + this.revisionCallbacks.size());
		for (Object callback:revisionCallbacks) {
			Log.d("NetworkManager", "[onGetRevisionState] call back GetRevisionStateCallback");
			((NetworkCallback)callback).onComplete(revisionState);
		}

		Log.i("NetworkManager", "[onGetRevisionState] list clear");
		this.revisionCallbacks.clear();
	}

	public static String getErrorMessage(Exception e) {
		// The no-network message is the default. Only a connected device with an
		// UnknownHostException gets the server-unavailable text; any other exception, or null,
		// keeps the default.
		String error = App.getInstance().getResources().getString(R.string.network_not_available);
		if (!isNetworkConnected()){
			error = App.getInstance().getResources().getString(R.string.network_not_available);
		} else if (e != null && e instanceof UnknownHostException) {
			error = App.getInstance().getResources().getString(R.string.network_server_not_available);
		}

		return error;
	}

	public static boolean isNetworkConnected() {
		// Returns true only when the connectivity service reports an active network that is
		// connected. Having no active network counts as disconnected.
		Object service = App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (service instanceof ConnectivityManager) {
			NetworkInfo networkInfo = ((ConnectivityManager) service).getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}
}
