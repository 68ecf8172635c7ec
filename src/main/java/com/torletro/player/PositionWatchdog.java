package com.torletro.player;

/**
 * Records when the polled position last changed so ProgressThread can detect a stall.
 */
final class PositionWatchdog {
	
    /**
	 * The polling thread.
	 */
	final ProgressThread poller;

	/**
	 * The last recorded position.
	 */
	int lastPosition;
	
	/**
	 * The timestamp of the last update.
	 */
	long lastUpdate;
	
	/**
	 * Constructs a new ``position watchdog''.
	 * @param poller the parent ProgressThread
	 */
    PositionWatchdog(ProgressThread poller) {
        super();
        this.poller = poller;
        lastUpdate = System.currentTimeMillis();
    }
	
	/**
	 * Determines if the position hasn't updated.
	 * 
	 * @return {@code true} if stalled
	 */
	final boolean isStalled() {
		// Stalled means no position change for more than 30 seconds.
		return System.currentTimeMillis() - lastUpdate > 30000;
	}
	
}
