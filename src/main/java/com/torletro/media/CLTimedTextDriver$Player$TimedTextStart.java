package com.torletro.media;

import java.util.TimerTask;

/**
 * Timer task fired when the next subtitle is due to start.
 * It asks the player to show the subtitle and schedule the following ones.
*/
class CLTimedTextDriver$Player$TimedTextStart extends TimerTask {

	private int currentTime = 0;
	private int subtitleTrack = 0;

	private final CLTimedTextDriver$Player player;
	
	/**
	 * currentTime is the position when this start was scheduled; subtitleTrack is the track it
	 * belongs to.
	 */
	public CLTimedTextDriver$Player$TimedTextStart(CLTimedTextDriver$Player player, int currentTime, int subtitleTrack) {
		this.player = player;
		this.currentTime = currentTime;
		this.subtitleTrack = subtitleTrack;
	}
	
	@Override
	public void run() {
		player.handleTimedTextStart(
				currentTime,
				subtitleTrack);
	}
	
}
