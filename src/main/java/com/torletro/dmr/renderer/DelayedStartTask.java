package com.torletro.dmr.renderer;

import java.util.TimerTask;

 /** Task for delayed startup.
 *
 */
 final class DelayedStartTask extends TimerTask {
	 private final MediaRendererController owner;
	 String dmrName = "";
	 String uiCallback = "";

	 /**
	  * HTTP server 未启动时, 稍后再启动一次DMR.
	  *
	  * @param deviceName 设备名称
	  * @param uiCallback UI端的callback function
	  */
	 public DelayedStartTask(final MediaRendererController owner, final String deviceName, final String uiCallback) {
		// Kept so the retry reports to the same callback as the first attempt.
		this.owner = owner;
		this.dmrName = deviceName;
		this.uiCallback = uiCallback;
	}

	@Override
	public final void run() {
		// Goes through startDMR, which checks the hotspot again and rebuilds the pool if it is
		// shut down.
		owner.startDMR(dmrName, uiCallback);
	}

}
