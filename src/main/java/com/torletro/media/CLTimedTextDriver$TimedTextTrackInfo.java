package com.torletro.media;

/**
 * CLTimedTextDriver$TimedTextTrackInfo is used to indicate the track type and its properties.
 *
 */
public class CLTimedTextDriver$TimedTextTrackInfo {
    /**
     * Package-private and changed by the drivers when a track is selected or deselected.
     */
    boolean mSelected;

    private final String mLanguage;

    private final int mTrackType;

    private final String mMIMEType;

    private final String mPath;

    /**
     * Gets the language code of the track.
     *
     * @return the language code.
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Gets the track type.
     *
     * @return one of the defined "MEDIA_TRACK_TYPE" value.
     * @see CLTimedTextDriver#MEDIA_TRACK_TYPE_TIMEDTEXT
     */
    public int getTrackType() {
        return mTrackType;
    }

    /**
     * Gets the MIME type of the track.
     *
     * @return the MIME type.
     */

    public String getMIMEType() {
        return mMIMEType;
    }

    /**
     * Gets the full path of the subtitle file.
     *
     * @return the subtitle file path.
     */
    public String getFilePath() {
        return mPath;
    }

    /**
     * Returns if the track is selected.
     *
     * @return a boolean value of whether the track is selected.
     */
    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Public tracks always take the timed text track type.
     */
    public CLTimedTextDriver$TimedTextTrackInfo(String filePath, String lang, String mimeType) {
        this(filePath, lang, CLTimedTextDriver.MEDIA_TRACK_TYPE_TIMEDTEXT, mimeType);
    }

    CLTimedTextDriver$TimedTextTrackInfo(String filePath, String lang, int type, String mimeType) {
        mLanguage = lang;
        mMIMEType = mimeType;
        mTrackType = type;
        mPath = filePath;
    }
}
