/*
 * Posted to the UI thread by NativeAdCallback, it hands a loaded content ad to the adapter and
 * then refreshes the list so the ad row is drawn.
 */
package com.torletro.browser;

import com.google.android.gms.ads.formats.NativeContentAd;

final class ContentAdRunnable implements Runnable
{
    final NativeAdCallback owner;
    final NativeContentAd contentAd;

    ContentAdRunnable(NativeAdCallback owner, NativeContentAd contentAd)
    {
        this.owner = owner;
        this.contentAd = contentAd;
    }

    @Override
    public final void run()
    {
        owner.adapter.setNativeContentAd(contentAd);
        owner.adapter.notifyDataSetChanged();
    }
}
