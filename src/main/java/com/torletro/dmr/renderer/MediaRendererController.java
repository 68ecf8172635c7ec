/*
 * Wraps a media renderer that is started and stopped on request and reports each outcome to the UI
 * by calling a JavaScript function through the host bridge. startDMR queues a StartDmrTask on a
 * small thread pool. stopDMR(boolean) either stops on the calling thread or queues a StopDmrTask.
 * The static engine and lock are shared with those tasks, so start and stop steps never overlap.
 * uninit tears down the receiver, pool and timer. Playback setters and getters forward to the
 * engine when one exists: setters do nothing and getters return null otherwise.
 */
package com.torletro.dmr.renderer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.torletro.bridge.JsBridge;
import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.JsonResult;
import com.torletro.dmr.spark.upnp.ssdp.SsdpDevice;
import com.torletro.dmr.spark.util.DmrLock;
import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dmr.spark.util.NetworkUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * DMR接口的wrapper.
 *
 */
public final class MediaRendererController {

	// Variables
	static DmrEngine engine = null;
	/**
	 * Static bounded queue reused by every pool this class builds. With core and maximum size both
	 * 5, a task is rejected once 5 threads are busy and 3 tasks wait, and that rejection reaches
	 * the RejectedExecutionException branches in startDMR and stopDMR(boolean).
	 */
	private static ArrayBlockingQueue taskQueue = new ArrayBlockingQueue(3);
	/**
	 * Static, created lazily by startDMR and set back to null by uninit.
	 */
	private static ThreadPoolExecutor threadPool = null;
	/**
	 * Serializes StartDmrTask.run with stopDMR(); each path releases it before returning.
	 */
	static DmrLock lock = new DmrLock();
	/**
	 * Holds "Stopped", "Starting" or "Started", and is written from the caller, pool threads and
	 * NetworkReceiver.
	 */
	String state;
	JsBridge host;
	/**
	 * Set by StartDmrTask together with the engine and cleared by stopDMR().
	 */
	RendererHttpServer httpServer;
	SsdpDevice ssdpManager;
	/**
	 * Used by StartDmrTask to schedule a delayed retry of startDMR.
	 */
	Timer timer;
	private Activity activity;
	String dmrName;
	private String uiCallback;
	static final String TAG = "UPnPMediaRenderer";
	private BroadcastReceiver networkReceiver;
	/**
	 * Set by NetworkReceiver when Wi-Fi loss stops the renderer and cleared on reconnect, so each
	 * outage triggers one stop and one restart.
	 */
	boolean restartPending;

	/**
	 * Constructor.
	 *
	 * @param host JsBridge object, 用于和框架通讯.
	 */

	public MediaRendererController(final JsBridge host) {
		this.state = "Stopped";
		this.host = null;
		this.httpServer = null;
		this.ssdpManager = null;
		this.timer = null;
		this.activity = null;
		this.dmrName = null;
		this.uiCallback = null;
		this.networkReceiver = null;
		this.restartPending = false;
		this.state = "Stopped";
		this.host = host;
		// host must be non-null; the receiver goes on the application context, the same context
		// uninit unregisters it from.
		this.activity = this.host.getActivity();
		// Default callback, kept until startDMR queues a task with another one; restartDMR reuses
		// whatever is stored.
		this.uiCallback = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";

		// Initialize Network State receiver
		IntentFilter networkFilter = new IntentFilter();
		// Supplicant changes report DISCONNECTED, and connectivity changes report Wi-Fi connect
		// and disconnect; NetworkReceiver reacts to both.
		networkFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.networkReceiver = new NetworkReceiver(this);
		activity.getApplicationContext().registerReceiver(this.networkReceiver,
				networkFilter);
	}

	/**
	 * Uninitialize.
	 */
	public final void uninit() {
		DmrLogger.info(TAG, "[uninit] enter!");
		// unregisterReceiver
		if (this.activity != null && this.networkReceiver != null) {
			this.activity.getApplicationContext().unregisterReceiver(this.networkReceiver);
			this.networkReceiver = null;
		}

		if (this.threadPool != null) {
			// shutdownNow interrupts running tasks and drains queued ones; the loop then waits
			// without a practical limit, and it only stops early if the calling thread is
			// interrupted.
			this.threadPool.shutdownNow();
			while (true) {
				try {
					boolean result = this.threadPool.awaitTermination(
							Long.MAX_VALUE, TimeUnit.SECONDS);
					if (result == true) {
						break;
					}
					else {
						DmrLogger.info(TAG,
								"[uninit] m_threadPool still has threads!");
					}
				}
				catch (final InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			// Cleared so the next startDMR builds a new pool.
			this.threadPool = null;
		}

		if (this.timer != null) {
			// Cancelling drops any pending delayed start; a cancelled Timer cannot schedule again,
			// hence the null so startDMR makes a new one.
			this.timer.cancel();
			this.timer.purge();
			this.timer = null;
		}
		DmrLogger.info(TAG, "[uninit] exit!");
	}

	/**
	 * Start a Native DMR.
	 *
	 * @param deviceName 设备名称
	 * @param uiCallback UI端的callback function
	 */
	public final void startDMR(final String deviceName, final String uiCallback) {
		// Published before the task is queued so the start task sees the current hotspot state.
		if (this.isHotspotEnabled() == true) {
			NetworkUtil.hotspotEnabled = true;
		}
		else {
			NetworkUtil.hotspotEnabled = false;
		}

		// Interim state; StartDmrTask sets the final one, or the rejection branch below resets it
		// to "Stopped".
		this.state = "Starting";

		// A shut-down pool refuses tasks, so it is replaced.
		if (this.threadPool == null || this.threadPool.isShutdown() == true) {
			this.threadPool = new ThreadPoolExecutor(5, 5, 2, TimeUnit.SECONDS,
					this.taskQueue);
		}

		if (this.timer == null) {
			this.timer = new Timer("UPnPRenderer Timer");
		}

		try {
			this.threadPool.execute(new StartDmrTask(this, deviceName,
					uiCallback));
			// Stored only once the task is accepted, so a rejected start keeps the earlier name
			// and callback for restartDMR and NetworkReceiver.
			this.dmrName = deviceName;
			this.uiCallback = uiCallback;
		} catch (final RejectedExecutionException ex) {
			DmrLogger.error(TAG, "[startDMR] startDMR Exception");
			final JsonResult jsonResult = new JsonResult();
			try {
				jsonResult.put("Status", "Fail");
				jsonResult.put("Reason", "startDMR Exception");
				this.state = "Stopped";
			} catch (final JsonException jsonEx) {
				jsonEx.printStackTrace();
			}
			final String[] argument = { "DMR Start", jsonResult.toString() };
			this.host.AddJSFunction(uiCallback, argument);
		}
	}

	/**
	 * Stop a Native DMR.
	 *
	 * @param runAsync true to stop DMR asynchronously.
	 */
	public final void stopDMR(final boolean runAsync) {
		DmrLogger.info(TAG, "stopDMR runAsync=" + runAsync);
		// Runs on the calling thread when asked to, or when no pool exists (before the first
		// startDMR or after uninit).
		if (runAsync == false || this.threadPool == null) {
			this.stopDMR();
		}
		else {
			try {
				// Reached only when threadPool exists; without a pool the stop runs synchronously
				// above.
				this.threadPool.execute(new StopDmrTask(this));

			} catch (final RejectedExecutionException ex) {
				DmrLogger.info(TAG, "[stopDMR] exception");
				ex.printStackTrace();
				// A full queue or a shut-down pool falls back to stopping on this thread.
				this.stopDMR();
			}
		}
	}

	/**
	 * Stop a Native DMR.
	 */
	public final void stopDMR() {
		// Blocks while a StartDmrTask holds the lock, so a stop waits for a running start to
		// finish or to schedule its retry.
		lock.acquire();

		DmrLogger.info(TAG, "[stopDMR] enter!");

		if (this.httpServer != null) {
			try {
				// If this throws, httpServer stays set, but the engine and SSDP device are still
				// stopped below.
				this.httpServer.stopHttpServer();
				this.httpServer = null;
			} catch (IOException e) {
				DmrLogger.info(TAG, "[stopDMR] stopDMR exception! " + e.getMessage());
				 e.printStackTrace();
			}
		}

		if (engine != null) {
			engine.stopServices();
			// engine is static, so this stops it for every controller instance.
			engine = null;
		}

		if (this.ssdpManager != null) {
			this.ssdpManager.stop();
			this.ssdpManager = null;
		}

		this.state = "Stopped";

		DmrLogger.info(TAG, "[stopDMR] Success");
		final JsonResult jsonResult = new JsonResult();
		try {
			jsonResult.put("Status", "Success");
		} catch (final JsonException ex) {
		}
		final String[] argument = { "DMR Stop", jsonResult.toString() };
		// The stop result always goes to the fixed default callback, not the one given to
		// startDMR.
		this.host.AddJSFunction("hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI", argument);

		lock.release();

		DmrLogger.info(TAG, "[stopDMR] end!");

	}

	/**
	 * 判断device是否开启Wi-Fi Hot Spot.
	 *
	 * @return true if Wi-Fi Hot Spot is enabled and false if not
	 */
	private boolean isHotspotEnabled() {
		boolean enabled = false;

		// isWifiApEnabled is looked up by reflection, and any reflection failure caught below
		// leaves the result false.
		final WifiManager manager = (WifiManager) this.host.getActivity()
				.getSystemService(Context.WIFI_SERVICE);
		try {
			final Method method = manager.getClass().getMethod("isWifiApEnabled");
			if (method != null) {
				enabled = (Boolean) method.invoke(manager);
			}
		} catch (final SecurityException e) {
			e.printStackTrace();
		}
		catch (final NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (final IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (final IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (final InvocationTargetException e) {
			e.printStackTrace();
		}

		return enabled;
	}

	/**
	 * 设置allowRequest.
	 *
	 * @param value 是否可以接受UPnP请求
	 */
	public final void allowRequest(final Boolean value) {
		if (engine != null) {
			// Stores the flag on the engine and forwards it to the AVTransport service.
			engine.dirty = value;
			engine.avTransportService.invokeAllowReq(value);
		}
	}

	/**
	 * 修改Native DMR Name.
	 *
	 * @param value Name of this media renderer.
	 */
	public final void modifyDMRName(final String value) {
		if (engine != null) {
			engine.setFriendlyName(value);
			// The stored name changes only while an engine exists, so a call while stopped leaves
			// the name a later restart uses.
			this.dmrName = value;
		}
	}

	/**
	 * Restart Native DMR.
	 *
	 * @param deviceName Name of this media renderer.
	 */
	public final void restartDMR(final String deviceName) {
		// Stops synchronously so the engine is already null when the new StartDmrTask runs, and
		// that task then builds a fresh engine named deviceName.
		this.stopDMR(false);
		this.startDMR(deviceName, this.uiCallback);
	}

	/**
	 * 取得Native DMR的状态
	 *
	 * @return DMR的状态
	 */
	public final String getDMRState() {
		return this.state;
	}

	/**
	 * Setters from here on forward to the engine and are ignored while no engine exists.
	 */
	public final void setPlayState(final String value) {
		if (engine != null) {
			engine.setPlaybackState(value);
		}
	}

	public final void setPlayStatus(final String value) {
		if (engine != null) {
			engine.setPlaybackStatus(value);
		}
	}

	public final void setPlayStatusDetail(final String value) {
		if (engine != null) {
			engine.setPlaybackStatusDetail(value);
		}
	}

	public final void setPlayMode(final String value) {
		if (engine != null) {
			engine.setPlayMode(value);
		}
	}

	public final void setPlaySpeed(final Integer value) {
		if (engine != null) {
			engine.setPlaySpeed(value);
		}
	}

	public final void setDuration(final Integer value) {
		if (engine != null) {
			engine.setDuration(value);
		}
	}

	public final void setPosition(final Integer value) {
		if (engine != null) {
			engine.setPosition(value);
		}
	}

	public final void setVolume(final Integer value) {
		if (engine != null) {
			engine.setVolume(value);
		}
	}

	public final void setMute(final Boolean value) {
		if (engine != null) {
			engine.setMute(value);
		}
	}

	/**
	 * Getters ignore their parameter and return null without an engine, so callers unboxing an
	 * Integer or Boolean must check for null.
	 */
	public final String getPlayState(final String value) {
		String result = null;
		if (engine != null) {
			result = engine.getPlaybackState();
		}
		return result;
	}

	public final String getPlayStatus(final String value) {
		String result = null;
		if (engine != null) {
			result = engine.getPlaybackStatus();
		}
		return result;
	}

	public final String getPlayStatusDetail(final String value) {
		String result = null;
		if (engine != null) {
			result = engine.getPlaybackStatusDetail();
		}
		return result;
	}

	public final String getPlayMode(final String value) {
		String result = null;
		if (engine != null) {
			result = engine.getPlayMode();
		}
		return result;
	}

	public final Integer getPlaySpeed(final String value) {
		Integer result = null;
		if (engine != null) {
			result = engine.getPlaySpeed();
		}
		return result;
	}

	public final Integer getDuration(final String value) {
		Integer result = null;
		if (engine != null) {
			result = engine.getDuration();
		}
		return result;
	}

	public final Integer getPosition(final String value) {
		Integer result = null;
		if (engine != null) {
			result = engine.getPosition();
		}
		return result;
	}

	public final Integer getVolume(final String value) {
		Integer result = null;
		if (engine != null) {
			result = engine.getVolume();
		}
		return result;
	}

	public final Boolean getMute(final String value) {
		Boolean result = null;
		if (engine != null) {
			result = engine.isMute();
		}
		return result;
	}
}
