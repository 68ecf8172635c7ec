package com.torletro.media2.graphics;

import android.app.Activity;
import android.graphics.BitmapFactory;

/**
 * Loads the bitmap of a drawable resource that a layout style names, as a thumbnail source.
 */
public class ThumbnailLoader {
    public final ThumbnailSource source;

    public ThumbnailLoader(Activity activity, int resId) {
        // decodeResource returns null when it cannot decode, and the source then holds no bitmap.
        source = new ThumbnailSource(BitmapFactory.decodeResource(activity.getResources(), resId));
    }

    public void release() {
        source.release();
    }
}
