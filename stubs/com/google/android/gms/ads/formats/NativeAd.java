// Stand-in for Google Mobile Ads' formats.NativeAd: the base of native ads and their images.
// No native ad is ever loaded, so no instance exists.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
