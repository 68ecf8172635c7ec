/*
 * Receives Google native ad results requested after a Facebook failure. Content and app-install
 * ads are posted to the UI thread for the adapter, while a failure clears adsShown and destroys
 * and drops any Google ad the adapter holds.
 */
package com.torletro.browser;

import com.torletro.util.AdLoadListener;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

final class NativeAdCallback implements AdLoadListener
{
    final ListViewVideoAdapter adapter;

    NativeAdCallback(ListViewVideoAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void onContentAdLoaded(NativeContentAd contentAd)
    {
        adapter.host.runOnUiThread(new ContentAdRunnable(this, contentAd));
    }

    @Override
    public final void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd)
    {
        adapter.host.runOnUiThread(new AppInstallAdRunnable(this, appInstallAd));
    }

    @Override
    public final void onAdFailed()
    {
        // Clearing adsShown lets the next accepted ad rebuild the list with a placeholder again.
        adapter.adsShown = false;

        if(adapter.contentAd != null)
        {
            adapter.contentAd.destroy();
            adapter.contentAd = null;
        }

        if(adapter.appInstallAd != null)
        {
            adapter.appInstallAd.destroy();
            adapter.appInstallAd = null;
        }
    }
}
