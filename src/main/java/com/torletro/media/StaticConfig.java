package com.torletro.media;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Read access to the build flags in {@link Config} and to what they allow.
 */
final class StaticConfig {
    private static final String TAG = "StaticConfig";

    private StaticConfig() {
    }

    /**
     * Reads the boolean flag of {@link Config} with the given name, or the default when there is
     * no such flag.
     */
    static boolean getBoolean(String name, boolean defaultValue) {
        try {
            // getDeclaredField also finds private flags, which is why setAccessible is needed.
            final Field field = Config.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (Throwable e) {
            Log.v(TAG, "No flag " + name + ", using " + defaultValue);
            return defaultValue;
        }
    }

    static boolean supportsDVD() {
        return Config.SUPPORT_CLDVD_ENGINE;
    }

    static boolean supportsCLStreaming() {
        return Config.SUPPORT_CLSTREAMING_ENGINE;
    }

    /**
     * MPEG-2 video plays on the engine only when the device has a decoder for it.
     */
    static boolean hasMPEG2Video() {
        // An empty decoder list means no.
        return !CLMediaCodec.NativeCodecs.decodersOf(ContentType.MEDIA_MIMETYPE_VIDEO_MPEG2).isEmpty();
    }

    /**
     * Codecs that need a purchased licence (AC3/EAC3 and DTS) before they are decoded.
     */
    static boolean hasInAppPurchase(String mime) {
        // Component.of gives null for a type that needs no licence.
        return InsufficientLicenseException.Component.of(mime) != null;
    }
}
