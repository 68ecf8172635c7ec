package com.torletro.media;

/**
 * Where browsed media comes from: the phone itself, the media cloud or a UPnP/DLNA media server.
 * The value is the name the page and the stored items use for the location.
 */
public enum MediaSource {
    /**
     * Stored items hold these exact strings and fromValue matches them case-sensitively, so
     * changing one breaks reading what was stored before.
     */
    Local("Local"),
    CL_Cloud("CL_Cloud"),
    DLNA_DMS("DLNA_DMS");

    private final String mValue;

    MediaSource(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Returns the location with the given value, or null when no location has it (or it is null).
     */
    public static MediaSource fromValue(String value) {
        for (MediaSource source : values()) {
            // Comparing from the constant side lets a null value give false instead of throwing.
            if (source.mValue.equals(value)) {
                return source;
            }
        }
        return null;
    }

    /**
     * Same as {@link #fromValue(String)}; a missing name gives null.
     */
    public static MediaSource fromString(String name) {
        return fromValue(name);
    }
}
