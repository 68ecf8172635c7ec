package com.torletro.media;

import java.util.Collections;
import java.util.List;

/**
 * Set of available subtitles for a certain time interval.
 */
public class CLTimedTextSource$SubtitleSet {
    static final List<CLTimedTextSource$Subtitle> EMPTY = Collections.emptyList();

    private final List<CLTimedTextSource$Subtitle> mSubtitles;
    private final int mStart;
    private final int mEnd;

    /**
     * Gets the subtitle list.
     */
    public List<CLTimedTextSource$Subtitle> getSubtitles() {
        return mSubtitles;
    }

    /**
     * Time interval start, in milliseconds.
     *
     * @return Period start, in milliseconds.
     */
    public int getStart() {
        return mStart;
    }

    /**
     * Time interval end, in milliseconds.
     *
     * @return Period end, in milliseconds.
     */
    public int getEnd() {
        return mEnd;
    }

    /**
     * Returns whether the CLTimedTextSource$SubtitleSet is in the given time.
     * @param time the query in ms.
     * @return True if this is the requested set.
     */
    public boolean inInterval(int time) {
        // Half-open interval: start is included and end is excluded.
        return (time >= mStart && time < mEnd);
    }

    /**
     * Returns whether the CLTimedTextSource$SubtitleSet is an EMPTY object.
     * It means no subtitle is available as long as the timing is within the set time interval.
     */
    public boolean isEmpty() {
        // Identity check: any null or empty list is replaced by EMPTY at construction.
        return mSubtitles == EMPTY;
    }

    // Constructors

    CLTimedTextSource$SubtitleSet(int start, int end, List<CLTimedTextSource$Subtitle> sub) {
        // Normalises null and empty lists to the shared EMPTY instance so isEmpty works.
        mSubtitles = sub == null || sub.isEmpty() ? EMPTY : sub;
        mStart = start;
        mEnd = end;
    }

    CLTimedTextSource$SubtitleSet(int start, int end) {
        this(start, end, EMPTY);
    }
}
