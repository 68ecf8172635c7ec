/*
 * Shows a Google content native ad, taken from home.contentAd, in the home page's buttonNativeAds
 * frame. A NativeContentAdView layout is inflated in the size chosen by isLargeLayout, and its
 * headline, image and call-to-action children are registered with it. Those children are filled
 * from the ad, and the view is bound with setNativeAd before replacing the frame's content; the
 * native-ad section is then shown and the Moovielive section hidden.
 */
package com.torletro.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.google.android.gms.ads.formats.NativeContentAdView;

final class GoogleContentAdShowRunnable implements Runnable {
    final TabPage home;

    GoogleContentAdShowRunnable(TabPage home) {
        this.home = home;
    }

    @Override
    public final void run() {
        // Returns with no change when no content ad has been stored on home.
        if (home.contentAd == null)
            return;

        LayoutInflater inflater = (LayoutInflater) home.getRootView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout nativeAdsFrameLayout = (FrameLayout) home.getRootView()
                .findViewById(R.id.buttonNativeAds);
        NativeContentAdView adView;

        if (home.isLargeLayout) {
            adView = (NativeContentAdView) inflater.inflate(R.layout.view_google_native_content_ad_home_full, null);
        } else {
            adView = (NativeContentAdView) inflater.inflate(R.layout.view_google_native_content_ad_home, null);
        }

        // Registration comes first because the getHeadlineView, getImageView and
        // getCallToActionView calls below return exactly these views.
        adView.setHeadlineView(adView.findViewById(R.id.TextViewNativeAds));
        adView.setImageView(adView.findViewById(R.id.ImageViewNativeAds));
        adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(home.contentAd.getHeadline());
        ((TextView) adView.getCallToActionView()).setText(home.contentAd.getCallToAction());
        adView.getCallToActionView().setVisibility(View.VISIBLE);

        // A content ad may carry no images; with an empty list the image view keeps whatever the
        // inflated layout gave it, and only the first image is ever used.
        if (home.contentAd.getImages().size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(
                    home.contentAd.getImages().get(0).getDrawable());
        }

        // The ad is bound only after its assets are filled in, and the view joins the frame after
        // binding.
        adView.setNativeAd(home.contentAd);
        adView.setVisibility(View.VISIBLE);

        nativeAdsFrameLayout.removeAllViews();
        nativeAdsFrameLayout.addView(adView);

        home.getRootView().findViewById(R.id.layoutNativeAds).setVisibility(View.VISIBLE);
        home.getRootView().findViewById(R.id.layoutMoovieLive).setVisibility(View.GONE);
        home.getRootView().findViewById(R.id.buttonMoovielive).setVisibility(View.VISIBLE);
    }
}
