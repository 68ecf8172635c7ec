/*
 * Builds the home page's native ad view from the Facebook ad held in home.facebookAd and places it
 * in the buttonNativeAds frame, swapping the native-ad section in for the Moovielive section. A
 * layout is inflated fresh on each run and filled with the ad's call to action, title and image.
 * It gets an ad-choices child when needed, and is then registered with the ad, with the ad's
 * placement id passed to FbNativeAdManager.invalidate.
 */
package com.torletro.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.FbNativeAdManager;

final class FbNativeAdShowRunnable implements Runnable {
    final TabPage home;

    FbNativeAdShowRunnable(TabPage home) {
        this.home = home;
    }

    @Override
    public final void run() {
        // Nothing is shown until an ad has been stored on home; a run with no ad leaves the
        // current views as they are.
        if (home.facebookAd == null)
            return;

        LayoutInflater inflater = (LayoutInflater) home.getRootView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout adView;
        // isLargeLayout picks the full-size layout; both layouts need every view id looked up
        // below, since a missing id gives null and the calls that follow throw.
        if (home.isLargeLayout) {
            adView = (LinearLayout) inflater.inflate(R.layout.view_fb_native_ad_home_full, null);
        } else {
            adView = (LinearLayout) inflater.inflate(R.layout.view_fb_native_ad_home, null);
        }
        ImageView nativeAdsImageView = (ImageView) adView
                .findViewById(R.id.ImageViewNativeAds);
        TextView nativeAdsTextView = (TextView) adView
                .findViewById(R.id.TextViewNativeAds);
        TextView actionButton = (TextView) adView.findViewById(R.id.native_ad_call_to_action);
        View adChoiceLayout = adView.findViewById(R.id.AdChoice);
        FrameLayout nativeAdsFrameLayout = (FrameLayout) home.getRootView()
                .findViewById(R.id.buttonNativeAds);

        actionButton.setText(home.facebookAd.getCallToAction());
        actionButton.setVisibility(View.VISIBLE);

        nativeAdsTextView.setText(home.facebookAd.getTitle());
        com.facebook.ads.l.a(home.facebookAd.getImageUrl(), nativeAdsImageView);

        // A new ad-choices view is built from the context and the ad when none is stored yet, or
        // when the stored one is not a child of this layout's AdChoice container; it is then
        // pinned to that container's top right corner.
        if (home.adChoicesView == null
                || ((RelativeLayout) adChoiceLayout).indexOfChild(home.adChoicesView) == -1) {
            home.adChoicesView = new com.facebook.ads.b(
                    home.getRootView().getContext(), home.facebookAd);

            RelativeLayout
                    .LayoutParams layoutParams = (RelativeLayout.LayoutParams) home.adChoicesView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            home.adChoicesView.setLayoutParams(layoutParams);

            ((RelativeLayout) adChoiceLayout).addView(home.adChoicesView);
        }

        adView.setVisibility(View.VISIBLE);

        // Old content is removed first so the frame holds only this ad's view.
        nativeAdsFrameLayout.removeAllViews();
        nativeAdsFrameLayout.addView(adView);

        home.getRootView().findViewById(R.id.layoutNativeAds).setVisibility(View.VISIBLE);
        home.getRootView().findViewById(R.id.layoutMoovieLive).setVisibility(View.GONE);
        home.getRootView().findViewById(R.id.buttonMoovielive).setVisibility(View.VISIBLE);

        // The frame, not adView, is registered with the ad, and only after it already holds the
        // new view; the invalidate call follows registration.
        home.facebookAd.registerView(nativeAdsFrameLayout);
        FbNativeAdManager.getInstance().invalidate(home.facebookAd.placementId);
    }
}
