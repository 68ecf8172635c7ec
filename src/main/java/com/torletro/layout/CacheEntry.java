/*
 * List node for BitmapLruCache holding a key, its bitmap and neighbour links; sentinels carry null
 * key and bitmap.
 */
package com.torletro.layout;

import android.graphics.Bitmap;

final class CacheEntry {
    public Bitmap bitmap = null;
    public String key;
    public CacheEntry next, prev;

    public CacheEntry(String key, Bitmap bitmap) {
        this.key = key;
        this.bitmap = bitmap;
    }
}
