package com.torletro.dmr.spark.util;

/**
 * Not reentrant and not owner-checked, so a second acquire() from the same thread blocks forever.
 */
public final class DmrLock {

	private boolean locked = false;

	public final synchronized void acquire() {
		while (locked) {
			try {
				wait();
			} catch (Exception e) {
				DmrLogger.logDebug("Mutex", "[lock] Exception = " + e);
			}
		}
		locked = true;
	}

	public final synchronized void release() {
		locked = false;
		notifyAll();
	}
}
