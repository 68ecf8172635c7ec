// Stand-in for Facebook Audience Network's NativeAd. No ad ever fills: a load (c()) reports
// d.a(ad, error) with NO_FILL on the main thread, and the ad's texts and icon stay null.
// Obfuscated members, as the callers use them: c the placement id, d the listener, c() load,
// d() destroy, t() unregister views, f() icon, h() title, i() body, j() call to action, a(..)
// register views; some callers use the readable names (placementId, getTitle(), ...) as well.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements a_2 {
    public final String c;
    public final String placementId;
    public d d;
    private View registeredView;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
        this.c = placementId;
        this.placementId = placementId;
    }

    @Override
    public String a() {
        return c;
    }

    /** Loads the ad: none fills. */
    public void c() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && d != null) {
                    d.a(NativeAd.this, new c(AdError.NO_FILL_ERROR_CODE, "No fill"));
                }
            }
        });
    }

    /** Destroys the ad: it reports nothing more. */
    public void d() {
        destroyed = true;
        registeredView = null;
    }

    /** Unregisters the views registered for interaction. */
    public void t() {
        registeredView = null;
    }

    /** The ad's icon; null until an ad is loaded. */
    public Image f() {
        return null;
    }

    /** The ad's title; null until an ad is loaded. */
    public String h() {
        return null;
    }

    public String getTitle() {
        return h();
    }

    /** The ad's body text; null until an ad is loaded. */
    public String i() {
        return null;
    }

    /** The call to action text; null until an ad is loaded. */
    public String j() {
        return null;
    }

    public String getCallToAction() {
        return j();
    }

    /** The ad's image; null until an ad is loaded. */
    public Image getImageUrl() {
        return null;
    }

    /** Registers the view that reacts to clicks on the ad. */
    public void a(View view) {
        registeredView = view;
    }

    public void a(View view, List<View> clickableViews) {
        registeredView = view;
    }

    public void registerView(View view) {
        a(view);
    }

    /** Shows an ad image in the view; without an image the view is left as it is. */
    public static void a(Image image, ImageView view) {
    }

    public static class Image {
    }
}
