package com.torletro.media;

/**
 * Callback to receive timed text data directly on the timer thread, without
 * posting it to a looper.
 */
@Deprecated
public interface CLTimedTextDriver$AsyncOnTimedTextListener extends CLTimedTextDriver$OnTimedTextListener {
	
}
