package com.torletro.media;

import java.util.TimerTask;

/**
 * Timer task fired when a subtitle's display time is over.
 * It asks the player to remove the subtitle from the display.
 */
class CLTimedTextDriver$Player$TimedTextEnd extends TimerTask {

    private int subtitleTrack = 0;

    private CLTimedTextSource$Subtitle currentSubTitle = null;

	private final CLTimedTextDriver$Player player;

    /**
     * Holds the subtitle to remove when its display time ends, plus the track it came from.
     */
    public CLTimedTextDriver$Player$TimedTextEnd(
    		CLTimedTextDriver$Player player,
    		int subtitleTrack,
    		CLTimedTextSource$Subtitle currentSubTitle) {
    	this.player = player;
        this.subtitleTrack = subtitleTrack;
        this.currentSubTitle = currentSubTitle;
    }

    @Override
    public void run() {
        player.handleTimedTextEnd(
        		subtitleTrack,
        		currentSubTitle);
    }
    
}
