package com.torletro.media.video;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;

/**
 * Matches the scaler's pixel formats (android.graphics.PixelFormat values) with Bitmap configs.
 */
final class ColorConverter {
    private ColorConverter() {
    }

    /**
     * The Bitmap.Config holding pixels of the format, or null when no config does (YUV formats).
     */
    static Bitmap.Config getBitmapConfig(int format) {
        switch (format) {
            case PixelFormat.RGBA_8888:
            // RGBX still takes four bytes per pixel, so it shares ARGB_8888 with RGBA.
            case PixelFormat.RGBX_8888:
                return Bitmap.Config.ARGB_8888;
            case PixelFormat.RGB_565:
                return Bitmap.Config.RGB_565;
            default:
                return null;
        }
    }

    /**
     * Throws when the bitmap does not hold pixels of the format.
     */
    static void checkBitmapConfig(Bitmap bitmap, int format) {
        final Bitmap.Config config = getBitmapConfig(format);
        // A format with no config, such as a YUV one, always throws, whatever the bitmap holds.
        if (config == null || bitmap.getConfig() != config) {
            throw new IllegalArgumentException("Bitmap config " + bitmap.getConfig()
                    + " does not match pixel format " + format);
        }
    }
}
