/*
 * Maps the "playlistType" string to a constant through a static table keyed by lowercase values.
 * Matching is case-insensitive, and empty or unknown input throws instead of falling back to a
 * default.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum PlaylistType {
    Music("music"),
    Video("video"),
    Photo("photo");
    private static final String TAG = PlaylistType.class.getSimpleName();
    private static Map typeMap = new HashMap();
    public final String value;

    static {
        PlaylistType playlistType;
        PlaylistType[] playlistTypeArray = PlaylistType.values();
        int n = playlistTypeArray.length;
        int n2 = 0;
        while (n2 < n) {
            PlaylistType playlistType2;
            playlistType = playlistType2 = playlistTypeArray[n2];
            typeMap.put(playlistType2.value, playlistType);
            ++n2;
        }
    }

    private PlaylistType(String string2) {
        this.value = string2;
    }

    public static PlaylistType fromString(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Playlist type should not be empty.");
        }
        // Locale.US keeps lowercasing stable under locales such as Turkish, where "I" would not
        // become "i"; "MUSIC" and "Music" both return Music.
        PlaylistType playlistType2 = (PlaylistType) typeMap.get(string.toLowerCase(Locale.US));
        if (playlistType2 == null) {
            Log.e(TAG, "Unsupported playlist type: " + string);
            throw new EnumConstantNotPresentException(PlaylistType.class, string);
        }
        return playlistType2;
    }
}
