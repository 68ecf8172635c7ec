/*
 * Posted to the UI thread by NativeAdCallback, it hands a loaded app-install ad to the adapter and
 * then refreshes the list so that a new or replaced ad row is drawn.
 */
package com.torletro.browser;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

final class AppInstallAdRunnable implements Runnable
{
    final NativeAdCallback owner;
    final NativeAppInstallAd appInstallAd;

    AppInstallAdRunnable(NativeAdCallback owner, NativeAppInstallAd appInstallAd)
    {
        this.owner = owner;
        this.appInstallAd = appInstallAd;
    }

    @Override
    public final void run()
    {
        owner.adapter.setNativeAppInstallAd(appInstallAd);
        owner.adapter.notifyDataSetChanged();
    }
}
