package com.torletro.util;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A banner ad inside a page layout: the owner sets the parent view, the ids of the banner layout,
 * its ad host and close button, and the AdView. The banner is shown only when an ad has loaded,
 * the controller is enabled and visible, and the user has not closed it within the last
 * hiddenMinutes. Without an ad nothing is shown.
 */
public final class BannerAdController
{
    public View parentView = null;
    public int layoutId = 0;
    public int hostViewId = 0;
    public int closeButtonId = 0;
    public int placement = AdPlacement.BROWSER;
    public int adUnitIdRes = 0;
    public AdSize adSize = null;
    public AdView adView = null;
    public int hiddenMinutes = 0;
    public OnAdClosedCallback closeCallback = null;

    boolean loaded = false;
    boolean loading = false;
    boolean enabled = true;
    boolean visible = true;
    /** Time (ms) before which a banner closed by the user stays hidden. */
    long hiddenUntil = 0L;

    public final AdListener adListener = new AdListener()
    {
        @Override
        public void onAdLoaded()
        {
            // The banner is shown here even if show was never called, as long as it is ready and
            // visible.
            loaded = true;
            loading = false;
            show(true);
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            // After a failure, the next show call starts a new load.
            loaded = false;
            loading = false;
        }
    };

    public interface OnAdClosedCallback
    {
        void onAdvertisementClose();
    }

    /**
     * Close button of the banner: hides it for hiddenMinutes and tells the owner.
     */
    public static final class CloseClickListener implements View.OnClickListener
    {
        final BannerAdController controller;

        public CloseClickListener(BannerAdController controller)
        {
            this.controller = controller;
        }

        @Override
        public void onClick(View v)
        {
            // Multiplying by 1000L makes the product a long, e.g. 30 minutes gives 1,800,000 ms; 0
            // lets the banner show again at once.
            controller.hiddenUntil = System.currentTimeMillis() + controller.hiddenMinutes * 60 * 1000L;
            controller.hide(true);
            if (controller.closeCallback != null)
                controller.closeCallback.onAdvertisementClose();
        }
    }

    public static AdRequest createAdRequest()
    {
        return new AdRequest.Builder().build();
    }

    public final boolean isReady()
    {
        // This uses the wall clock, so changing the device time moves the end of the hidden
        // period.
        return adView != null && loaded && enabled && System.currentTimeMillis() >= hiddenUntil;
    }

    /**
     * Shows the banner when it is ready; without a loaded ad, a load is requested instead (one at
     * a time).
     */
    public final void show(boolean animate)
    {
        if (adView == null)
            return;
        // An unloaded banner only starts a load; onAdLoaded calls show(true) again to display it.
        if (!loaded) {
            if (!loading) {
                loading = true;
                adView.loadAd(createAdRequest());
            }
            return;
        }
        // Visible is checked here and not in isReady, so isReady can be true while the page hides
        // the banner.
        setLayoutVisible(visible && isReady());
    }

    public final void show()
    {
        show(false);
    }

    public final void hide(boolean animate)
    {
        // The animate flag is ignored; the layout is hidden at once.
        setLayoutVisible(false);
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
        if (visible)
            show(false);
        else
            hide(false);
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // Enabling again does not show the banner; a later show or setVisible(true) does.
        if (!enabled)
            hide(false);
    }

    public final void pause()
    {
        if (adView != null)
            adView.pause();
    }

    public final void resume()
    {
        if (adView != null)
            adView.resume();
    }

    /**
     * Removes the AdView from the given parent and destroys it. A parent that is not the current
     * one is left alone.
     */
    public final void detach(View parent)
    {
        // Compared by identity, so only the view held as parentView detaches the ad.
        if (parent == null || parent != parentView)
            return;
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup)
                ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
            adView = null;
        }
        // The load flags are reset, so a new AdView must load before it is shown.
        loaded = false;
        loading = false;
        parentView = null;
    }

    private void setLayoutVisible(boolean show)
    {
        // Without a parent view nothing is shown or hidden, but the flags still change.
        if (parentView == null)
            return;
        View layout = parentView.findViewById(layoutId);
        if (layout != null)
            layout.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
