package com.torletro.media.video;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Scales a picture and converts its pixel format, between the formats and sizes it was made for.
 */
public interface Scaler {
    /**
     * Each call converts between the formats and sizes the scaler was made for.
     */
    void scale(Bitmap src, ByteBuffer dst);

    void scale(ByteBuffer src, ByteBuffer dst);

    Bitmap toBitmap(ByteBuffer src);

    void release();
}
