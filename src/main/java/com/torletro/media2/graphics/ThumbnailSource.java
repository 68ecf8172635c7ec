package com.torletro.media2.graphics;

import android.graphics.Bitmap;

/**
 * An image source over a thumbnail bitmap; once released it holds no bitmap and is not drawn.
 */
public class ThumbnailSource extends ImageSource {
    public Bitmap bitmap;
    public boolean released = false;

    public ThumbnailSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void release() {
        released = true;
        // Drops the reference only; the bitmap is not recycled here.
        bitmap = null;
    }
}
