package com.torletro.player;

import android.util.Log;

import com.torletro.wonton.DeviceProfile;

/**
 * Polls the player every 300 ms to track position, smooth over zero or jumpy reports, detect the
 * end and fire the watchdog.
 */
final class ProgressThread extends Thread {
	
	/**
	 * The player being polled.
	 */
	final VideoPlayer player;
	
	/**
	 * A flag that indicates if this threads runs.
	 */
	private boolean running = true;
	
	/**
	 * The last recorded playing position.
	 */
	private int lastPosition = 0;
	
	/**
	 * The number of times the ``last position'' is not updated.
	 */
	private int stallCount = 0;
	
	/**
	 * A position watchdog to prevent hanging.
	 */
	PositionWatchdog watchdog = null;
	
	/**
	 * Constructs a new ``progress thread''.
	 * @param player the VideoPlayer
	 */
	ProgressThread(VideoPlayer player) {
		super();
		this.player = player;
	}
	
	@Override
	public final void run() {
		watchdog = new PositionWatchdog(this);
		player.startTime = System.currentTimeMillis();
		while (running) {
			try {
				// Each pass sleeps first, so the first poll happens 300 ms after start.
				sleep(300);
				if (player.mediaPlayer == null 
						|| !player.prepared 
						|| player.errored 
						|| !running)
					continue;
				
				int currentPosition = player.mediaPlayer.getCurrentPosition();
				long now = System.currentTimeMillis();
				
				// Estimate the position while the player still reports zero during playback
				if (player.getCurState2() == PlayerState.PLAYING &&
				        !player.buffering &&
				        !player.seeking &&
				        currentPosition == 0)
				{
				    // Extrapolates from the last known position by the wall time elapsed since the
				    // previous poll, clamped to the duration.
				    currentPosition = player.lastPosition + (int) (now - player.startTime);
				    if (player.duration < currentPosition) 
				    {
				        currentPosition = player.duration;
				    }
				}
				
				// Reset on every pass, so the next extrapolation covers only one interval.
				player.startTime = now;
				
				if (player.seekPending
						&& (player.seekTarget >= 0
								|| player.lastPosition > currentPosition)) {
					player.refreshDebugInfo(currentPosition);
				} else {					
					int changed = Math.abs(player.lastPosition - currentPosition); 
					// Jumps of 2000 ms or more are ignored as glitches unless there is no prior
					// position or more than seven such readings have come in a row.
					if (changed < 2000 || player.lastPosition == 0 || stallCount > 7) {
						player.lastPosition = currentPosition;
						if (player.buffering && changed != 0 && DeviceProfile.isWorkaroundDevice()) {
							// The position moves although buffering is still flagged
							player.bufferingChanged(); 
						}
						player.refreshDebugInfo(currentPosition);
						stallCount = 0;
					} else if (currentPosition != lastPosition) {
						++stallCount;
					}
					
					// Completion is reported when the position has stopped within the last second
					// of a known, non-zero duration.
					if (changed == 0
					        && player.mediaPlayer.getDuration() != 0
							&& player.lastPosition >= player.mediaPlayer.getDuration() - 1000
							&& player.listener != null) {
						player.listener.onCompletion();
					}
					
					lastPosition = currentPosition;
					
					if (watchdog != null) {
						if (watchdog.lastPosition != player.lastPosition) {
							watchdog.lastPosition = player.lastPosition;
							watchdog.lastUpdate = System.currentTimeMillis();
						} else if (watchdog.isStalled() && !player.endReached) {
							watchdog.poller.player.handler
								.post(new WatchdogTimeoutTask(watchdog));
							watchdog.poller.player.notifyBufferTimeout();
						}
					}
				}
				
			} catch (Exception e) {
				Log.v("vThread","Ignored exception:" + e.toString());
			}
		}
	}
	
	/**
	 * Interrupts this thread.
	 */
	@Override
	public final void interrupt() {
		// Clears the flag before interrupting, so a sleep woken early leaves the loop instead of
		// polling again.
		running = false;
		watchdog = null;
		super.interrupt();
	}
}
