package com.torletro.player;

/**
 * One subtitle track of the open video, as listed by VideoPlayer.getSubtitleInformation.
 */
public final class SubtitleInfo {
    /** The subtitle file, which the resume info stores to find the track again. */
    public final String fileName;
    /** The same file name, under the name the resume lookup reads. */
    public final String name;
    /** The language, or the file name without extension when the language is unknown. */
    public final String displayName;
    public final int trackType;
    public final String mimeType;
    /** The index that selectTimedTextTrack2 takes. */
    public final int trackId;

    /**
     * displayName is stored as given; the fallback to the file name without extension is the
     * caller's job.
     */
    public SubtitleInfo(String fileName, String displayName, int trackType, String mimeType, int trackId) {
        this.fileName = fileName;
        // Set from fileName, so a null fileName leaves both lookups null.
        this.name = fileName;
        this.displayName = displayName;
        this.trackType = trackType;
        this.mimeType = mimeType;
        this.trackId = trackId;
    }
}
