/*
 * Classifies a track format by its MIME prefix and duplicates a MediaFormat. On API 29 and later
 * the copy uses the platform copy constructor. Older levels reach the private backing map by
 * reflection.
 */
package com.torletro.media;

import android.media.MediaFormat;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Map;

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
        // A format without a MIME key counts as neither audio nor video.
        final String mime = format.containsKey(MediaFormat.KEY_MIME) ? format.getString(MediaFormat.KEY_MIME) : null;
        return mime != null && mime.startsWith(prefix);
    }

    /**
     * A new format holding the same keys and values.
     */
    public static MediaFormat copy(MediaFormat format) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new MediaFormat(format);
        }
        final MediaFormat copy = new MediaFormat();
        // putAll copies only the references, so a ByteBuffer value is shared by both formats.
        formatMap(copy).putAll(formatMap(format));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> formatMap(MediaFormat format) {
        try {
            final Field field = MediaFormat.class.getDeclaredField("mMap");
            field.setAccessible(true);
            return (Map<String, Object>) field.get(format);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A missing or inaccessible field fails the copy rather than returning an empty
            // format.
            throw new IllegalStateException(e);
        }
    }
}
