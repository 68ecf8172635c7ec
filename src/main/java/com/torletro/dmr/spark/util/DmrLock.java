package com.torletro.dmr.spark.util;

/**
 * Not reentrant and not owner-checked, so a second lock() from the same thread blocks forever.
 */
public final class DmrLock {

	private boolean locked = false;

	public final synchronized void lock() {
		while (locked) {
			try {
				wait();
			} catch (Exception e) {
				DmrLogger.logDebug("Mutex", "[lock] Exception = " + e);
			}
		}
		locked = true;
	}

	public final synchronized void unlock() {
		locked = false;
		notifyAll();
	}
}
