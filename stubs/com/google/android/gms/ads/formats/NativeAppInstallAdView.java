// Stand-in for Google Mobile Ads' formats.NativeAppInstallAdView: a frame holding an app install ad's views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;

public final class NativeAppInstallAdView extends NativeAdView {
    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
