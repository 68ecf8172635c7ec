package com.torletro.widget;

/**
 * Notified before the JS handler for previous and next clicks.
 */
public interface PlaybackControlListener
{
	// Play previous
	public void onPrevious();
	
	// Play next
	public void onNext();
}
