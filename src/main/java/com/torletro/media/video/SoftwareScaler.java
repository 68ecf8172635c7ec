/*
 * Wraps a native scaling and pixel format conversion context. The static initializer loads the
 * engine and calls init once. Each instance then calls setup, which must leave a nonzero handle in
 * mNativeContext or construction fails. The Bitmap methods lock pixels into a ByteBuffer, pass it
 * to the native scale(ByteBuffer, ByteBuffer), and unlock in a finally block. toBitmap builds its
 * output from the destination width, height and format saved at construction. release frees the
 * native context, and finalize calls it as a fallback.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;

import com.torletro.media.JNILoader;
import com.torletro.media.opengl.GLMoreUtils;

import java.nio.ByteBuffer;

/**
 * Software implementation of a video scaler and pixel format converter.<br/>
 * The work is done by a native SwScale context, which is acquired on construction and
 * released when {@code release()} is called or when the object is finalized.
 */
public final class SoftwareScaler implements Scaler
{
    /**
     * Values for the algorithm argument of getInstance, passed unchanged to the native setup; the
     * overloads without an algorithm pass 0.
     */
    public static final int FLAG_SWS_FAST_BILINEAR = 0x1;
    public static final int FLAG_SWS_BILINEAR      = 0x2;
    public static final int FLAG_SWS_BICUBIC       = 0x4;
    public static final int FLAG_SWS_X             = 0x8;
    public static final int FLAG_SWS_POINT         = 0x10;
    public static final int FLAG_SWS_AREA          = 0x20;
    public static final int FLAG_SWS_BICUBLIN      = 0x40;
    public static final int FLAG_SWS_GAUSS         = 0x80;
    public static final int FLAG_SWS_SINC          = 0x100;
    public static final int FLAG_SWS_LANCZOS       = 0x200;
    public static final int FLAG_SWS_SPLINE        = 0x400;

    /*****
     * Public methods.
     ****/ //region

    /**
     * Convenience method equivalent to calling
     * {@link #getInstance(int, int, int, int, int, int, int) getInstance(width, height, srcFormat, width, height, dstFormat, 0)}.
     */
    public static SoftwareScaler getInstance( int width, int height
                                            , int srcFormat
                                            , int dstFormat
                                            )
    {
        // Source and destination sizes are equal here, so only the pixel format changes.
        return getInstance(width, height, srcFormat, width, height, dstFormat, 0);
    }

    /**
     * Convenience method equivalent to calling
     * {@link #getInstance(int, int, int, int, int, int, int) getInstance(srcWidth, srcHeight, srcFormat, dstWidth, dstHeight, dstFormat, 0)}.
     */
    public static SoftwareScaler getInstance( int srcWidth, int srcHeight
                                            , int srcFormat
                                            , int dstWidth, int dstHeight
                                            , int dstFormat
                                            )
    {
        return getInstance(srcWidth, srcHeight, srcFormat, dstWidth, dstHeight, dstFormat, 0);
    }

    /*****
     * Native setup and construction.
     ****/ //region

    private static native void init();
    static
    {
        // The engine library must be loaded before the native init can run; this block runs once,
        // when the class is initialized.
        JNILoader.ensureEngineLoaded();
        init();
    }

    public static SoftwareScaler getInstance( int srcWidth, int srcHeight
                                            , int srcFormat
                                            , int dstWidth, int dstHeight
                                            , int dstFormat
                                            , int algorithm
                                            )
    {
        return new SoftwareScaler(srcWidth, srcHeight, srcFormat, dstWidth, dstHeight, dstFormat, algorithm);
    }

    private native void setup( int srcWidth, int srcHeight
                             , int srcFormat
                             , int dstWidth, int dstHeight
                             , int dstFormat
                             , int algorithm
                             );

    private SoftwareScaler( int srcWidth, int srcHeight
                          , int srcFormat
                          , int dstWidth, int dstHeight
                          , int dstFormat
                          , int algorithm
                          )
    {
        // setup stores the native handle in mNativeContext, so zero afterwards means no context
        // was created and the constructor throws before any field is set.
        setup(srcWidth, srcHeight, srcFormat, dstWidth, dstHeight, dstFormat, algorithm);
        if (mNativeContext == 0L)
            throw new IllegalStateException("Could not initialize a SwScale context. "
                    + srcWidth + 'x' + srcHeight + '@' + Integer.toHexString(srcFormat)
                    + " => " + dstWidth + 'x' + dstHeight + '@' + Integer.toHexString(dstFormat)
                    + " flags:" + algorithm);
        // Source dimensions are not kept; only the destination size is needed later, by toBitmap.
        mSrcFormat = srcFormat;
        mDstFormat = dstFormat;
        mDstWidth = dstWidth;
        mDstHeight = dstHeight;
    }

    /*
     * Member fields and finalization.
     */

    private long mNativeContext; // touched by JNI
    private final int mSrcFormat;
    private final int mDstFormat;
    private final int mDstWidth;
    private final int mDstHeight;

    //endregion

    //endregion


    /*****
     * Interface implementation.
     ****/ //region

    /**
     * {@inheritDoc}
     *
     * @see com.torletro.media.video.Scaler#scale(android.graphics.Bitmap,java.nio.ByteBuffer)
     */
    @Override
    public final void scale(Bitmap src, ByteBuffer dst)
    {
        // Checks the Bitmap's config against the source format before any pixels are locked.
        ColorConverter.checkBitmapConfig(src, mSrcFormat);
        ByteBuffer srcBB = GLMoreUtils.lockPixels(src);
        // The finally block unlocks the Bitmap even when native scaling throws.
        try {
            scale(srcBB, dst);
        } finally {
            GLMoreUtils.unlockPixels(src);
        }
    }

    @Override
    public final Bitmap toBitmap(ByteBuffer src)
    {
        // A null config means the destination format has no Bitmap equivalent, so no Bitmap is
        // allocated.
        final Bitmap.Config config = ColorConverter.getBitmapConfig(mDstFormat);
        if (config == null) {
            throw new IllegalStateException("Target color format has no compatible Bitmap.Config.");
        }

        // Allocated at the destination size so the native scale can write a whole frame into its
        // locked pixels.
        Bitmap dstBitmap = Bitmap.createBitmap(mDstWidth, mDstHeight, config);

        ByteBuffer dstBB = GLMoreUtils.lockPixels(dstBitmap);
        try {
            scale(src, dstBB);
        } finally {
            GLMoreUtils.unlockPixels(dstBitmap);
        }

        return dstBitmap;
    }

    /**
     * Releases the native SwScale context.
     */
    @Override
    public final native void release();

    /**
     * {@inheritDoc}
     */
    @Override
    public final native void scale(ByteBuffer src, ByteBuffer dst);

    @Override
    protected final void finalize() throws Throwable {
        // If release throws, super.finalize still runs.
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    //endregion
}
