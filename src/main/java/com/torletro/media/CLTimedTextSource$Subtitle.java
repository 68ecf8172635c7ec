package com.torletro.media;

import com.torletro.media.utility.CLUtility;

/**
 * An subtitle object containing a subtitle text and its start/end times.
 */
public class CLTimedTextSource$Subtitle {
    private String mText;
    private final int mStartTime;
    private final int mEndTime;
    private boolean mFiltered;

    /**
     * Returns the start time of the subtitle.
     * @return the start time in millisecond.
     */
    public int getStartTimeMS() {
        return mStartTime;
    }

    /**
     * Returns the end time of the subtitle.
     * @return the end time in millisecond.
     */
    public int getEndTimeMS() {
        return mEndTime;
    }

    /**
     * Returns the plain text of the subtitle without any style.
     */
    public String getText() {
        // Styling is stripped once, on first access, and the result is cached.
        if (!mFiltered) {
            mText = CLUtility.makeSubtitlePlainText(mText);
            mFiltered = true;
        }
        return mText;
    }

    public boolean isValid() {
        // Zero-length or reversed intervals are invalid; empty text is allowed.
        return mStartTime < mEndTime; // Allow NULL text (for blank)
    }

    CLTimedTextSource$Subtitle(String text, int startTimeMs, int endTimeMs) {
        // CLUtility.makeSubtitlePlainText(mText) is deferred to getText().
        if (text != null) mText = text;
        else {
            mText = "";
            mFiltered = true;
        }
        mStartTime = startTimeMs;
        mEndTime = endTimeMs;
    }

    @Override
    public String toString() {
        return getText();
    }

}
