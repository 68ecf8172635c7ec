/*
 * Receives the results of a Facebook native ad request for one adapter. A loaded ad is moved to
 * the UI thread through AdLoadedRunnable. A failure releases any Facebook ad the adapter holds and
 * requests a Google native ad for video browsing, and that ad's results go to the adapter's
 * NativeAdCallback.
 */
package com.torletro.browser;

import com.torletro.huf4android.App;
import com.torletro.util.AdCallback;
import com.torletro.util.AdMobNativeAdManager;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.ApplicationPreferences;

final class FacebookAdCallback implements AdCallback
{
    final ListViewVideoAdapter adapter;

    FacebookAdCallback(ListViewVideoAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void onAdLoaded(com.facebook.ads.l fbAd)
    {
        adapter.host.runOnUiThread(new AdLoadedRunnable(this, fbAd));
    }

    @Override
    public final void onAdClosed()
    {
    }

    @Override
    public final void onAdFailed()
    {
        if(adapter.fbAd != null)
        {
            adapter.fbAd.t();
            adapter.fbAd = null;
        }

        ApplicationPreferences appPrefs = ApplicationPreferences.getInstance(App.getAppContext());
        // The manager is a shared singleton, so its callback is pointed at this adapter before the
        // request is sent.
        AdMobNativeAdManager.getInstance().callback = adapter.nativeAdListener;
        String currentAdsId = appPrefs.getNativeAdId(AdProvider.Google, AdFormat.VIDEO_BROWSE);
        AdMobNativeAdManager.getInstance().requestAd(adapter.host, currentAdsId);
    }
}
