package com.torletro.media;

/**
 * The subtitle text to show from now on; an empty text clears the display.
 */
public final class CLTimedText {
    private final String mText;

    public CLTimedText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String toString() {
        // Returns the bare text, so string concatenation shows the subtitle itself.
        return mText;
    }
}
