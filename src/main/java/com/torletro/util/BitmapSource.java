package com.torletro.util;

import android.graphics.Bitmap;

/**
 * A decoded bitmap handed to the browser views (background, watermark); the owner recycles it.
 */
public final class BitmapSource
{
    private Bitmap bitmap;

    public BitmapSource(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public final Bitmap getBitmap()
    {
        return bitmap;
    }

    /**
     * Frees the bitmap; getBitmap returns null afterwards.
     */
    public final void recycle()
    {
        // Checking isRecycled lets recycle be called more than once, including after the bitmap
        // was recycled elsewhere.
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        bitmap = null;
    }
}
