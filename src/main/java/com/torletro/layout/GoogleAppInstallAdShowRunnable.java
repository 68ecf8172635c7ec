/*
 * Shows a Google app-install native ad, taken from home.appInstallAd, in the home page's
 * buttonNativeAds frame. A NativeAppInstallAdView layout is inflated in the size chosen by
 * isLargeLayout, and its headline, image and call-to-action children are registered with it. Those
 * children are filled from the ad, and the view is bound with setNativeAd before being swapped
 * into the frame; the native-ad section is then shown and the Moovielive section hidden.
 */
package com.torletro.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

final class GoogleAppInstallAdShowRunnable implements Runnable {
    final TabPage home;

    GoogleAppInstallAdShowRunnable(TabPage home) {
        this.home = home;
    }

    @Override
    public final void run() {
        // Returns with no change when no app-install ad has been stored on home.
        if (home.appInstallAd == null)
            return;

        LayoutInflater inflater = (LayoutInflater) home.getRootView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout nativeAdsFrameLayout = (FrameLayout) home.getRootView()
                .findViewById(R.id.buttonNativeAds);
        NativeAppInstallAdView adView;

        if (home.isLargeLayout) {
            adView = (NativeAppInstallAdView) inflater.inflate(R.layout.view_google_native_app_install_ad_home_full, null);
        } else {
            adView = (NativeAppInstallAdView) inflater.inflate(R.layout.view_google_native_app_install_ad_home, null);
        }

        // The asset views must be registered before the getters below are used, since each getter
        // returns the view set here.
        adView.setHeadlineView(adView.findViewById(R.id.TextViewNativeAds));
        adView.setImageView(adView.findViewById(R.id.ImageViewNativeAds));
        adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(home.appInstallAd.getHeadline());
        ((TextView) adView.getCallToActionView()).setText(home.appInstallAd.getCallToAction());
        adView.getCallToActionView().setVisibility(View.VISIBLE);

        ((ImageView) adView.getImageView()).setImageDrawable(
                home.appInstallAd.getIcon().getDrawable());

        adView.setNativeAd(home.appInstallAd);
        adView.setVisibility(View.VISIBLE);

        nativeAdsFrameLayout.removeAllViews();
        nativeAdsFrameLayout.addView(adView);

        // The other native-ad show runnables make the same three visibility changes, so the home
        // page looks alike whichever ad type is shown.
        home.getRootView().findViewById(R.id.layoutNativeAds).setVisibility(View.VISIBLE);
        home.getRootView().findViewById(R.id.layoutMoovieLive).setVisibility(View.GONE);
        home.getRootView().findViewById(R.id.buttonMoovielive).setVisibility(View.VISIBLE);
    }

}
