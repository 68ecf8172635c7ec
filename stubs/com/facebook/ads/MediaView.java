// Stand-in for Facebook Audience Network's MediaView: shows a native ad's media; with no ad
// loaded it stays empty.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MediaView extends RelativeLayout {
    private NativeAd nativeAd;
    private boolean autoplay;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }
}
