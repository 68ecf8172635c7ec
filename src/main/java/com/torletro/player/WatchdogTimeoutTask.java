package com.torletro.player;

/**
 * Posted to the player's handler on a stall; stops playback and reports it as error 10008.
 */
final class WatchdogTimeoutTask implements Runnable {
	/**
	 * The ``position watchdog''.
	 */
	final PositionWatchdog watchdog;
	
	/**
	 * Constructs a new ``watchdog timeout task''.
	 * @param killRightFoot the position watchdog
	 */
	WatchdogTimeoutTask(PositionWatchdog killRightFoot) {
		watchdog = killRightFoot;
	}
	
	@Override
	public final void run() {
		// The media player must be non-null here, otherwise this throws on the handler thread.
		watchdog.poller.player.mediaPlayer.stop();
		watchdog.poller.player.onError(
				watchdog.poller.player.mediaPlayer, 10008, 0);
	}
}
