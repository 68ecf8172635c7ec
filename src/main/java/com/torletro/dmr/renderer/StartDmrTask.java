/*
 * Performs a renderer start on a pool thread while holding the controller's static lock. It
 * creates the engine, SSDP device and HTTP server when no engine exists, starts the server if it
 * is not running, and publishes the server address to the engine and SSDP. The result is reported
 * as JSON through the given callback. When the server cannot start yet, it schedules a
 * DelayedStartTask on the controller timer to call startDMR again.
 */
package com.torletro.dmr.renderer;

import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.JsonResult;
import com.torletro.dmr.spark.upnp.ssdp.SsdpDevice;
import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dmr.spark.util.NetworkUtil;

import java.util.TimerTask;

 /** Task of Starting media renderer.
 *
 */
 final class StartDmrTask implements Runnable {
	 private final MediaRendererController owner;
	 private String dmrName;
	 private String callbackName;

	 public StartDmrTask(final MediaRendererController owner, final String deviceName, final String callback) {
		this.owner = owner;
		this.dmrName = deviceName;
		this.callbackName = callback;
	}

	@Override
	public final void run() {
		DmrLogger.info(MediaRendererController.TAG,
				"[startDMRTask] start!");
		// Held for the whole run; every branch below releases it before leaving.
		MediaRendererController.lock.acquire();
		final JsonResult jsonResult = new JsonResult();

		// With no network interface, nothing is built and failure is reported.
		if (NetworkUtil.getInterfaceCount() == 0) {
			try {
				jsonResult.put("Status", "Fail");
				jsonResult.put("Reason", "No available network interface");
			} catch (final JsonException jsonEx) {
			}
			final String[] argument = { "DMR Start", jsonResult.toString() };
			owner.host.AddJSFunction(callbackName, argument);
			owner.state = "Stopped";
			MediaRendererController.lock.release();
		}
		else {
			// The engine, SSDP device and server are built together only when no engine exists; a
			// delayed retry reuses them.
			if (MediaRendererController.engine == null) {
				DmrLogger.info(
						MediaRendererController.TAG,
						"[startDMR] m_DMREngine == null.");
				MediaRendererController.engine = new DmrEngine(dmrName, owner.host);
				final DmrEngine dmrEngine = MediaRendererController.engine;
				final String udn = dmrEngine.getUdn();
				DmrLogger.info(MediaRendererController.TAG,
						"[startDMR] uuid == " + udn);
				owner.ssdpManager = new SsdpDevice("DMR", udn);
				owner.httpServer = new RendererHttpServer(owner.host, MediaRendererController.engine);
			}

			// Reached when an engine already exists but this controller has no server: engine is
			// static, while httpServer belongs to each controller.
			if (owner.httpServer == null) {
				owner.state = "Stopped";
				DmrLogger.info(
						MediaRendererController.TAG,
						"[startDMR] m_HttpServer == null");
				try {
					jsonResult.put("Status", "Fail");
					jsonResult.put("Reason", "m_HttpServer == null");
				} catch (final JsonException jsonEx) {
					jsonEx.printStackTrace();
				}
				final String[] argument = { "DMR Start",
						jsonResult.toString() };
				owner.host.AddJSFunction(callbackName, argument);
				MediaRendererController.lock.release();
			}
			else {
				// If the server is already running, setup is skipped and success is reported
				// again.
				if (owner.httpServer.server.isRunning() == false) {
					// 0: no available network interface, -1: start again later
					int result = owner.httpServer.startHttpServer();
					// 0 means no usable network interface.
					if (result == 0) {
						try {
							jsonResult.put("Status", "Fail");
							jsonResult.put("Reason", "No available network interface");
						} catch (final JsonException jsonEx) {
						}
						final String[] argument = { "DMR Start", jsonResult.toString() };
						owner.host.AddJSFunction(callbackName, argument);
						owner.state = "Stopped";
						MediaRendererController.lock.release();
						return;
					}
					else {
						// Any other first result leads to this second call; -1 here schedules a
						// retry of startDMR after 5000 ms and leaves the state "Starting".
						result = owner.httpServer.startHttpServer();
						if (result == -1) {
							final TimerTask task = new DelayedStartTask(owner, dmrName, callbackName);

							DmrLogger.info(MediaRendererController.TAG, "[startDMR] HTTP Server not started.");

							// delayed restart
							owner.timer.schedule(task, 5000);
							owner.state = "Starting";
							MediaRendererController.lock.release();
							return;
						}
					}
					// The root URL and SSDP port depend on the address and port the server
					// obtained, so they are set only after it starts.
					if (MediaRendererController.engine != null) {
						MediaRendererController.engine.setRootUrl(
								owner.httpServer.getHostAddress(),
								owner.httpServer.getPort());
					}
					if (owner.ssdpManager != null) {
						owner.ssdpManager.start();
						owner.ssdpManager.setHttpPort(owner.httpServer.getPort());
					}

				}

				owner.state = "Started";

				DmrLogger.info(
						MediaRendererController.TAG,
						"[startDMR] Success");
				try {
					jsonResult.put("Status", "Success");
					jsonResult.put("Name", dmrName);
					jsonResult.put("Location", "http://"
							+ owner.httpServer.getHostAddress()
							+ ":" + owner.httpServer.getPort());
				} catch (final JsonException jsonEx) {
				}
				final String[] argument = { "DMR Start", jsonResult.toString() };
				owner.host.AddJSFunction(callbackName, argument);

				MediaRendererController.lock.release();

				DmrLogger.info(MediaRendererController.TAG,
						"[startDMRTask] end!");

			}
		}
	}
}
