/*
 * Runnable that lets stopDMR(true) run the synchronous stopDMR() on a pool thread.
 */
package com.torletro.dmr.renderer;

/**
 * Task of stopping media renderer.
 *
 */
final class StopDmrTask implements Runnable {
	private final MediaRendererController owner;
	StopDmrTask(final MediaRendererController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.stopDMR();
	}

}
