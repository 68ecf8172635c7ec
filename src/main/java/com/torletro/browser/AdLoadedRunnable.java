/*
 * Runs on the UI thread, posted by FacebookAdCallback, to give a loaded Facebook ad to the adapter
 * and then redraw the list.
 */
package com.torletro.browser;

final class AdLoadedRunnable implements Runnable
{
    final FacebookAdCallback owner;
    final com.facebook.ads.l fbAd;

    AdLoadedRunnable(FacebookAdCallback owner, com.facebook.ads.l fbAd)
    {
        this.owner = owner;
        this.fbAd = fbAd;
    }

    @Override
    public final void run()
    {
        owner.adapter.onAdLoaded(fbAd);
        owner.adapter.notifyDataSetChanged();
    }
}
