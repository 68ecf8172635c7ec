/*
 * Loads Facebook native ads for four slots, keeping one AdView2 per slot in static fields together
 * with its load state and last update time. loadAd() hands the requested slot's stored ad or
 * earlier failure to callback. It then replaces the slot's view with a new one whose d field is
 * this manager, unless a load is running or the refresh rule holds it back. The overridden a and b
 * methods file results by comparing the string from ad.a() with the slot ids, update state and
 * time, report to analytics, and notify callback only for the most recently requested id.
 */
package com.torletro.util;

import android.content.Context;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.ProductActivation;

public class FbNativeAdManager implements com.facebook.ads.d {
    private static final String TAG = FbNativeAdManager.class.getSimpleName();

    private static FbNativeAdManager sInstance;
    /**
     * Receives stored and new ads, failures and closes; loads and failures reach it only for the
     * last requested id.
     */
    public AdCallback callback;
    final long minPeriod = 30 * 1000;
    final long newRuleWindow = 3600 * 1000;
    private boolean isNewAdRule = false;
    /**
     * Milliseconds, never below minPeriod; a slot that failed or was invalidated is reloaded only
     * after more than this long.
     */
    private long period;
    /**
     * Set on every request that passes the enable gate, even one that then returns early, so a
     * result for any other slot updates that slot but is not forwarded.
     */
    private String lastRequestedId;


    /**
     * An id is matched in main, video, music, playback order, so duplicate ids fall to the earlier
     * slot.
     */
    private String mainAdId;
    private String videoAdId;
    private String musicAdId;
    private String videoPlaybackAdId;

    /**
     * Static views, one per slot; adType tracks LOADING, LOADED, FAILED or INVALIDATED, and
     * lastUpdateTime feeds the refresh check.
     */
    private static AdView2 fbMainAd = null;
    private static AdView2 fbVideoAd = null;
    private static AdView2 fbMusicAd = null;
    private static AdView2 fbVideoPlaybackAd = null;

    /**
     * Reads the Facebook ad ids, the new-rule flag and the period once; there is no after-press
     * rule here. A 20-second setting becomes 20000 ms, raised to 30000.
     */
    public FbNativeAdManager() {
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        if (mainAdId == null || mainAdId.isEmpty()) {
            mainAdId = pref.getNativeAdId(AdProvider.Facebook, AdFormat.MAIN);
        }
        if (videoAdId == null || videoAdId.isEmpty()) {
            videoAdId = pref.getNativeAdId(AdProvider.Facebook, AdFormat.VIDEO_BROWSE);
        }
        if (musicAdId == null || musicAdId.isEmpty()) {
            musicAdId = pref.getNativeAdId(AdProvider.Facebook, AdFormat.MUSIC_BROWSE);
        }
        if (videoPlaybackAdId == null || videoPlaybackAdId.isEmpty()) {
            videoPlaybackAdId = pref.getNativeAdId(AdProvider.Facebook, AdFormat.VIDEO_PLAYBACK);
        }
        isNewAdRule = pref.getIsNewAdRule();
        Log.d(TAG, "isNewAdRule : " + isNewAdRule);
        period = pref.getNativeAdPeriod() * 1000;
        if (period < minPeriod) {
            period = minPeriod;
        }
    }

    /**
     * Lazily creates the one shared instance under the class lock.
     */
    public static synchronized FbNativeAdManager getInstance() {
        if (sInstance == null) {
            sInstance = new FbNativeAdManager();
        }
        return sInstance;
    }

    @Override
    public final void a(com.facebook.ads.a_2 ad) {

        String adId = ad.a();

        if (fbMainAd != null && adId.contentEquals(mainAdId)) {
            Log.d(TAG, "FB AD onLoggingImpression:Main");
            AdStatsManager.getInstance().recordEvent(AdSlot.MAIN, AdEvent.FB_IMPRESSION);
        } else if (fbVideoAd != null && adId.contentEquals(videoAdId)) {
            Log.d(TAG, "FB AD onLoggingImpression:Video");
            AdStatsManager.getInstance().recordEvent(AdSlot.VIDEO, AdEvent.FB_IMPRESSION);
        } else if (fbMusicAd != null && adId.contentEquals(musicAdId)) {
            Log.d(TAG, "FB AD onLoggingImpression:Music");
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.FB_IMPRESSION);
        } else if (fbVideoPlaybackAd != null && adId.contentEquals(videoPlaybackAdId)) {
            Log.d(TAG, "FB AD onLoggingImpression:VideoPlayback");
            //Video Playback Ad to music card
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.FB_IMPRESSION);
        }
    }

    @Override
    public final void a(com.facebook.ads.a_2 ad, com.facebook.ads.c adError) {

        Log.d(TAG, "morgan get FB native ad error code : " + adError.h + " error message : " + adError.i );

        String adId = ad.a();
        if (fbMainAd != null && adId.contentEquals(mainAdId)) {
            fbMainAd.lastUpdateTime = System.currentTimeMillis();
            fbMainAd.adType = AdLoadState.FAILED;
            GaEventTracker.sendEvent("AD", "FB Main", "onError", "error:" + adError.i);
            AdStatsManager.getInstance().recordEvent(AdSlot.MAIN, AdEvent.FB_FAIL);
        } else if (fbVideoAd != null && adId.contentEquals(videoAdId)) {
            fbVideoAd.lastUpdateTime = System.currentTimeMillis();
            fbVideoAd.adType = AdLoadState.FAILED;
            GaEventTracker.sendEvent("AD", "FB Video", "onError", "error:" + adError.i);
            AdStatsManager.getInstance().recordEvent(AdSlot.VIDEO, AdEvent.FB_FAIL);
        } else if (fbMusicAd != null && adId.contentEquals(musicAdId)) {
            fbMusicAd.lastUpdateTime = System.currentTimeMillis();
            fbMusicAd.adType = AdLoadState.FAILED;
            GaEventTracker.sendEvent("AD", "FB Music", "onError", "error:" + adError.i);
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.FB_FAIL);
        } else if (fbVideoPlaybackAd != null && adId.contentEquals(videoPlaybackAdId)) {
            fbVideoPlaybackAd.lastUpdateTime = System.currentTimeMillis();
            fbVideoPlaybackAd.adType = AdLoadState.FAILED;
            GaEventTracker.sendEvent("AD", "FB Video Playback", "onError", "error:" + adError.i);
            //Video Playback Ad to music card
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.FB_FAIL);
        }

        // Checked outside the slot branches, so a failure for the last requested id is forwarded
        // even when no slot matched.
        if (ad.a().contentEquals(lastRequestedId)) {
            notifyLoadFailed();
        }
    }

    @Override
    public final void b(com.facebook.ads.a_2 ad) {
        Log.d(TAG, "get FB native ad success");
        String adId = ad.a();
        if (fbMainAd != null && adId.contentEquals(mainAdId)) {
            fbMainAd.lastUpdateTime = System.currentTimeMillis();
            fbMainAd.adType = AdLoadState.LOADED;
            if (adId.contentEquals(lastRequestedId)) {
                notifyAdLoaded(fbMainAd);
            }
            GaEventTracker.sendEvent("AD", "FB Main", "onAdLoaded");
            AdStatsManager.getInstance().recordEvent(AdSlot.MAIN, AdEvent.FB_SUCCESS);
        } else if (fbVideoAd != null && adId.contentEquals(videoAdId)) {
            fbVideoAd.lastUpdateTime = System.currentTimeMillis();
            fbVideoAd.adType = AdLoadState.LOADED;
            if (adId.contentEquals(lastRequestedId)) {
                notifyAdLoaded(fbVideoAd);
            }
            GaEventTracker.sendEvent("AD", "FB Video", "onAdLoaded");
            AdStatsManager.getInstance().recordEvent(AdSlot.VIDEO, AdEvent.FB_SUCCESS);
        } else if (fbMusicAd != null && adId.contentEquals(musicAdId)) {
            fbMusicAd.lastUpdateTime = System.currentTimeMillis();
            fbMusicAd.adType = AdLoadState.LOADED;
            if (adId.contentEquals(lastRequestedId)) {
                notifyAdLoaded(fbMusicAd);
            }
            GaEventTracker.sendEvent("AD", "FB Music", "onAdLoaded");
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.FB_SUCCESS);
        } else if (fbVideoPlaybackAd != null && adId.contentEquals(videoPlaybackAdId)) {
            fbVideoPlaybackAd.lastUpdateTime = System.currentTimeMillis();
            fbVideoPlaybackAd.adType = AdLoadState.LOADED;
            if (adId.contentEquals(lastRequestedId)) {
                notifyAdLoaded(fbVideoPlaybackAd);
            }
            GaEventTracker.sendEvent("AD", "FB Video Playback", "onAdLoaded");
            //Video Playback Ad to music card
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.FB_SUCCESS);
        }
    }

    @Override
    public final void b() {
        if (callback != null) {
            callback.onAdClosed();
        }
    }

    public final synchronized void requestAd(Context context, String adId) {
        loadAd(context, adId, false);
    }

    /**
     * Each slot throttles on its own: there is no shared busy check, and only a LOADING slot turns
     * a request away.
     */
    public final synchronized void loadAd(Context context, String adId, boolean force) {

        /* check to see whether we should request ads */
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        // Same gate as the AdMob manager: the AdMob enable flag and shown preference must both
        // hold, and an activated product with activation enabled gets no ads.
        boolean willRequest = App.getResBoolean(R.bool.CONFIG_ENABLE_ADMOB) && pref.isAdMobIsShown();
        if (willRequest && ProductActivation.isActivationEnabled() && ProductActivation.isActivated())
            willRequest = false;

        if (!willRequest || context == null || adId == null)
            return;

        boolean bypass = false;

        // Set before the LOADING check, so even a request that returns early makes this the only
        // id whose results reach callback.
        this.lastRequestedId = adId;

        AdView2 target = null;

        if (adId.contentEquals(mainAdId)) {
            target = fbMainAd;
        } else if (adId.contentEquals(videoAdId)) {
            target = fbVideoAd;
        } else if (adId.contentEquals(musicAdId)) {
            target = fbMusicAd;
        } else if (adId.contentEquals(videoPlaybackAdId) )  {
            target = fbVideoPlaybackAd;
        }

        if (target != null) {

            // A load already in progress ends the request with no notification and no new view.
            if (target.adType == AdLoadState.LOADING) { // loading
                return;
            }

            // Without force the caller gets the stored outcome at once: FAILED gives onAdFailed,
            // LOADED or INVALIDATED gives the view. With force nothing stored is delivered.
            if (target.adType == AdLoadState.FAILED && !force) {
                notifyLoadFailed();
            } else if ((target.adType == AdLoadState.LOADED || target.adType == AdLoadState.INVALIDATED) && !force) {
                notifyAdLoaded(target);
            }
        }

        /* only failed or invalidated ads are refreshed, and only after the refresh period */

        if (target != null && !force) {

            // New rule, main slot: any state reloads after an hour. A LOADED main ad from 61
            // minutes ago gives 3660000 > 3600000, so it is replaced.
            if (this.isNewAdRule && this.lastRequestedId.equals(this.mainAdId) ) {
                bypass = !((System.currentTimeMillis() - target.lastUpdateTime) > newRuleWindow);

            } else {
                // Otherwise a LOADED view is kept indefinitely, while FAILED or INVALIDATED
                // reloads once elapsed exceeds period; a failure 40 s ago with period 30000
                // reloads.
                if (target.adType == AdLoadState.FAILED || target.adType == AdLoadState.INVALIDATED) {
                    if ((System.currentTimeMillis() - target.lastUpdateTime) > this.period) {
                        bypass = false;
                    } else {
                        bypass = true;
                    }
                } else {
                    bypass = true;
                }
            }

            /* do not requset ad now */
            if (bypass) {
                return;
            }
        }


        // Reached with force or with no view in the slot; the old view's t() and d() are called
        // and the slot cleared before a new view is built. An id that matches no slot requests
        // nothing here.
        if (adId.contentEquals(mainAdId)) {

            if (fbMainAd != null) {
                // destroy first
                fbMainAd.t();
                fbMainAd.d();
                fbMainAd = null;
            }

            fbMainAd = new AdView2(context, adId);
            fbMainAd.d = this;
            fbMainAd.c();
            // LOADING is set after c(), and later requests for this slot return early until a
            // result changes it.
            fbMainAd.adType = AdLoadState.LOADING;

            GaEventTracker.sendEvent("AD", "FB Main", "request ad");
            AdStatsManager.getInstance().recordEvent(AdSlot.MAIN, AdEvent.REQUEST);

        } else if (adId.contentEquals(videoAdId)) {
            if (fbVideoAd != null) {
                // destroy first
                fbVideoAd.t();
                fbVideoAd.d();
                fbVideoAd = null;
            }

            fbVideoAd = new AdView2(context, adId);
            fbVideoAd.d = this;
            fbVideoAd.c();
            fbVideoAd.adType = AdLoadState.LOADING;

            GaEventTracker.sendEvent("AD", "FB Video", "request ad");
            AdStatsManager.getInstance().recordEvent(AdSlot.VIDEO, AdEvent.REQUEST);
        } else if (adId.contentEquals(musicAdId)) {

            if (fbMusicAd != null) {
                // destroy first
                fbMusicAd.t();
                fbMusicAd.d();
                fbMusicAd = null;
            }

            fbMusicAd = new AdView2(context, adId);
            fbMusicAd.d = this;
            fbMusicAd.c();
            fbMusicAd.adType = AdLoadState.LOADING;

            GaEventTracker.sendEvent("AD", "FB Music", "request ad");
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.REQUEST);
        } else if (adId.contentEquals(videoPlaybackAdId)) {

            if (fbVideoPlaybackAd != null) {
                // destroy first
                fbVideoPlaybackAd.t();
                fbVideoPlaybackAd.d();
                fbVideoPlaybackAd = null;
            }

            fbVideoPlaybackAd = new AdView2(context, adId);
            fbVideoPlaybackAd.d = this;
            fbVideoPlaybackAd.c();
            fbVideoPlaybackAd.adType = AdLoadState.LOADING;

            GaEventTracker.sendEvent("AD", "FB Video Playback", "request ad");
            //Video Playback Ad to music card
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.REQUEST);
        }
    }

    private void notifyLoadFailed() {

        if (callback != null) {
            callback.onAdFailed();
        }
    }

    private void notifyAdLoaded(com.facebook.ads.l ad) {

        if (callback != null) {
            callback.onAdLoaded(ad);
        }
    }

    /**
     * Calls t() and d() on each existing view and empties every slot, so the next loadAd finds
     * null targets and requests at once.
     */
    public static void destroyAll() {

        if (fbMainAd != null) {
            fbMainAd.t();
            fbMainAd.d();
            fbMainAd = null;
        }

        if (fbVideoAd != null) {
            fbVideoAd.t();
            fbVideoAd.d();
            fbVideoAd = null;
        }

        if (fbMusicAd != null) {
            fbMusicAd.t();
            fbMusicAd.d();
            fbMusicAd = null;
        }

        if (fbVideoPlaybackAd != null) {
            fbVideoPlaybackAd.t();
            fbVideoPlaybackAd.d();
            fbVideoPlaybackAd = null;
        }
    }

    /**
     * Marks an existing slot INVALIDATED: loadAd still hands the view out but now reloads it after
     * period instead of keeping it. adId must not be null; a slot with no view is left alone.
     */
    public final void invalidate(String adId) {

        if (adId.contentEquals(mainAdId) && fbMainAd != null) {
            fbMainAd.adType = AdLoadState.INVALIDATED;
        } else if (adId.contentEquals(videoAdId) && fbVideoAd != null) {
            fbVideoAd.adType = AdLoadState.INVALIDATED;
        } else if (adId.contentEquals(musicAdId) && fbMusicAd != null) {
            fbMusicAd.adType = AdLoadState.INVALIDATED;
        } else if (adId.contentEquals(videoPlaybackAdId) && fbVideoPlaybackAd != null) {
            fbVideoPlaybackAd.adType = AdLoadState.INVALIDATED;
        }
    }
}
