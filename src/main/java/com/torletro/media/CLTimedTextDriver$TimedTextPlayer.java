/*
 * Listener-based subtitle playback controls: a caller registers a listener, then drives scheduling
 * with start, setState and reset as playback changes.
 */
package com.torletro.media;

@Deprecated
interface CLTimedTextDriver$TimedTextPlayer {

	//========================================
	// OnTimedTextListener
	//========================================

	@Deprecated
	void setOnTimedTextListener(CLTimedTextDriver$OnTimedTextListener listener);

	void setOnTimedTextListener(CLTimedTextDriver$AsyncOnTimedTextListener listener);
	
	//========================================
	// Player controls
	//========================================
	
	void setState(boolean playing);
	
	/**
	 * time is the playback position in milliseconds from which scheduling begins.
	 */
	void start(int time);

	void reset();
}
