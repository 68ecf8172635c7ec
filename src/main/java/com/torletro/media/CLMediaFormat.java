package com.torletro.media;

import android.media.MediaFormat;

/**
 * Helpers for track formats.
 */
public final class CLMediaFormat {
    private CLMediaFormat() {
    }

    public static boolean isAudio(MediaFormat format) {
        return hasMimePrefix(format, "audio/");
    }

    public static boolean isVideo(MediaFormat format) {
        return hasMimePrefix(format, "video/");
    }

    private static boolean hasMimePrefix(MediaFormat format, String prefix) {
        final String mime = format.containsKey(MediaFormat.KEY_MIME) ? format.getString(MediaFormat.KEY_MIME) : null;
        return mime != null && mime.startsWith(prefix);
    }

    /**
     * A new format holding the same keys and values.
     */
    public static MediaFormat copy(MediaFormat format) {
        return new MediaFormat(format);
    }
}
