// Stand-in for Facebook Audience Network's AdChoicesView, under the obfuscated name the ad code
// uses: the ad-choices mark of an ad, laid out in a RelativeLayout.
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class b extends RelativeLayout {
    public b(Context context, NativeAd ad) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
