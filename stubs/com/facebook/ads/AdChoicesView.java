// Stand-in for Facebook Audience Network's AdChoicesView: the ad-choices mark of an ad.
package com.facebook.ads;

import android.content.Context;

public class AdChoicesView extends b {
    public AdChoicesView(Context context, NativeAd ad) {
        super(context, ad);
    }
}
