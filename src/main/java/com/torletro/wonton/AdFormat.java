package com.torletro.wonton;

/**
 * Native ad placements whose ad ids ApplicationPreferences stores, one per provider.
 */
public final class AdFormat {
    /**
     * Values run from 0 without gaps, so a new placement takes 4.
     */
    public static final int MAIN = 0;
    public static final int VIDEO_BROWSE = 1;
    public static final int MUSIC_BROWSE = 2;
    public static final int VIDEO_PLAYBACK = 3;
}
