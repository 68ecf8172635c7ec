// Stand-in for Facebook Audience Network's NativeAd, under the obfuscated name the ad code uses.
package com.facebook.ads;

import android.content.Context;

public class l extends NativeAd {
    public l(Context context, String placementId) {
        super(context, placementId);
    }
}
