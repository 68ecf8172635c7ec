/*
 * Receives native ad load results for the home page: a loaded ad is stored on home, shown and
 * followed by refreshAds, while a failure ends the loading state.
 */
package com.torletro.layout;

import com.torletro.util.AdLoadListener;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

final class NativeAdLoadListener implements AdLoadListener {
    final TabPage home;

    NativeAdLoadListener(TabPage home) {
        this.home = home;
    }

    @Override
    public final void onContentAdLoaded(NativeContentAd ad) {
        // The ad is stored before showContentAd is called because the show runnables in this
        // package read the ad from home and return early when it is null.
        home.contentAd = ad;
        home.showContentAd();
        TabPage.refreshAds(home);
    }

    @Override
    public final void onAppInstallAdLoaded(NativeAppInstallAd ad) {
        home.appInstallAd = ad;
        home.showAppInstallAd();
        TabPage.refreshAds(home);
    }

    @Override
    public final void onAdFailed() {
        // On failure, a pending About badge is shown, and adLoading is cleared before refreshAds
        // runs.
        if (home.badgePending) {
            TabPage.showAboutBadge();
        }
        home.adLoading = false;
        TabPage.refreshAds(home);
    }
}
