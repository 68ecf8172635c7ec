package com.torletro.media;

/**
 * Interface definition of a callback to be invoked when there
 * is timed text available for display.
 */
@Deprecated
public interface CLTimedTextDriver$OnTimedTextListener {
    /**
     * Called to indicate an available timed text
     *
     * @param text the timed text sent by the media player
     * @see CLTimedText
     */
	@Deprecated
    void onTimedText(CLTimedText text);
}
