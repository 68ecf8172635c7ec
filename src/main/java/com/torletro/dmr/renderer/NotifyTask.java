/*
 * Timer job that flushes a service's queued change events, then frees its pending-task slot.
 */
package com.torletro.dmr.renderer;

import java.util.TimerTask;

final class NotifyTask extends TimerTask {

	final RendererService service;

	public NotifyTask(RendererService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		service.sendNotifyNow();
		service.pendingTask = null;
	}

}
