/*
 * Maps the "mediaType" string to an enum constant. Unlike ActionType and PlaylistType, the lookup
 * is case-sensitive and never throws, returning Undefined for empty or unrecognised input.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum MediaType {
    Music("Music"),
    Video("Video"),
    Photo("Photo"),
    Playlist("Playlist"),
    Undefined("Undefined");
    private static final String TAG = MediaType.class.getSimpleName();
    private static Map typeMap = new HashMap();
    public final String value;

    private MediaType(String string2) {
        this.value = string2;
    }

    public static MediaType fromString(String string) {
        MediaType mediaType;
        if (TextUtils.isEmpty(string)) {
            return Undefined;
        }
        MediaType mediaType2 = (MediaType) typeMap.get(string);
        if (mediaType2 == null) {
            Log.e(TAG, "Unsupported media type: " + string);
            mediaType = Undefined;
        } else {
            mediaType = mediaType2;
        }
        return mediaType;
    }

    static {
        MediaType[] mediaTypeArray = MediaType.values();
        int n = mediaTypeArray.length;
        int n2 = 0;
        while (n2 < n) {
            MediaType mediaType2 = mediaTypeArray[n2];
            typeMap.put(mediaType2.value, mediaType2);
            ++n2;
        }
    }
}
