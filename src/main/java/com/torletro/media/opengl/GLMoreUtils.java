package com.torletro.media.opengl;

import android.graphics.Bitmap;
import android.opengl.EGL14;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * EGL error checks and access to the pixel memory of bitmaps.
 */
public final class GLMoreUtils {
    /**
     * Weak keys stop a bitmap that is never unlocked from being held by this map.
     */
    private static final Map<Bitmap, ByteBuffer> sLockedPixels = new WeakHashMap<Bitmap, ByteBuffer>();

    private GLMoreUtils() {
    }

    /**
     * Throws when the EGL error code is not EGL_SUCCESS.
     */
    public static void checkEGLError(int error, String message) {
        // Meant for the value of eglGetError taken right after a call.
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(message + ": EGL error 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Throws when the call failed, with the EGL error code it left.
     */
    public static void checkEGLError(boolean success, int error, String message) {
        if (!success) {
            throw new RuntimeException(message + " failed: EGL error 0x" + Integer.toHexString(error));
        }
    }

    /**
     * A direct buffer with the bitmap's pixels, in the bitmap's own layout; changes made to it are
     * written back by {@link #unlockPixels(Bitmap)}.
     */
    public static ByteBuffer lockPixels(Bitmap bitmap) {
        // getByteCount covers every row, including row padding, so copyPixelsToBuffer has room for
        // the whole bitmap.
        final ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(pixels);
        ((Buffer) pixels).rewind();
        synchronized (sLockedPixels) {
            // Locking the same bitmap again replaces the earlier buffer, and only the latest one
            // is written back.
            sLockedPixels.put(bitmap, pixels);
        }
        return pixels;
    }

    public static void unlockPixels(Bitmap bitmap) {
        final ByteBuffer pixels;
        synchronized (sLockedPixels) {
            pixels = sLockedPixels.remove(bitmap);
        }
        // Unlocking a bitmap that was never locked does nothing. An immutable bitmap cannot be
        // written, so changes to its buffer are dropped.
        if (pixels != null && bitmap.isMutable()) {
            ((Buffer) pixels).rewind();
            bitmap.copyPixelsFromBuffer(pixels);
        }
    }
}
