package com.torletro.media.video;

import android.graphics.Bitmap;

/**
 * A renderer that can read back the frame it shows.
 */
interface FrameCatcher {
    /**
     * The config chooses the pixel layout of the returned bitmap.
     */
    Bitmap captureFrame(Bitmap.Config config);
}
