/*
 * Loads Google native ads for four slots (main, video browse, music browse, video playback) and
 * keeps the latest result of each in static holders. A caller goes through getInstance() to
 * loadAd(), which first hands any cached ad for the requested slot to callback. A fresh load then
 * starts only if ads are enabled, no load is running, and either the slot's refresh period has
 * passed or force is set. The loader's listeners replace the slot's holder, stamp its time, report
 * to GaEventTracker and AdStatsManager, and notify callback. Because the holders are static,
 * destroyAll() clears them without an instance.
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * AdMob counterpart of the Facebook manager. Only one loader is active at a time, shared by all
 * slots, and each result is filed under the id that started the load.
 */
public class AdMobNativeAdManager {

    final static String TAG = AdMobNativeAdManager.class.getSimpleName();
    private static AdMobNativeAdManager sInstance;
    /**
     * Floor for the refresh period in milliseconds (30 s); a shorter configured period is raised
     * to this.
     */
    final long minPeriod = 30 * 1000;
    /**
     * Read from preferences in the constructor; when true, onAdOpened() sets adRequested.
     */
    boolean requestAdAfterPress = false;
    /**
     * Under the new ad rule the main slot reloads only after more than this many milliseconds (one
     * hour) since its last update.
     */
    final long newRuleWindow = 3600 * 1000;
    boolean adRequested = false; // set in onAdOpened() so the next request skips the refresh period
    /**
     * Loaded once in the constructor, so the singleton does not see later preference changes.
     */
    private boolean isNewAdRule = false;
    /**
     * The single loader for all slots; each load replaces it, and its isLoading() is the busy
     * check that drops overlapping requests.
     */
    private AdLoader adLoader;
    /**
     * Gets cached ads, new ads and failures; when null, results are still cached but nobody is
     * told.
     */
    public AdLoadListener callback;
    /**
     * Refresh period in milliseconds for every slot except the main slot under the new rule; never
     * below minPeriod.
     */
    private long period;
    /**
     * Id of the load in flight or last started; the listeners read it when a result arrives to
     * choose the slot.
     */
    String lastRequestedId;

    /**
     * Ad unit ids for the four slots, read from preferences; an id is matched against them in this
     * order, so if two are equal the earlier slot wins.
     */
    String mainAdId;
    String videoAdId;
    String musicAdId;
    String videoPlaybackAdId;

    /**
     * Static, so they outlive the instance and are reachable from destroyAll(); each holds the
     * last ad loaded for its slot and when it arrived.
     */
    static AdMobAdHolder adMobMainAd = null;
    static AdMobAdHolder adMobVideoAd = null;
    static AdMobAdHolder adMobMusicAd = null;
    static AdMobAdHolder adMobVideoPlaybackAd = null;

    /**
     * Reads the Google ad ids, both rule flags and the period from preferences once. The period
     * setting is in seconds: 10 gives 10000 ms, which is raised to 30000; 60 gives 60000 and is
     * kept.
     */
    public AdMobNativeAdManager() {
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        if (mainAdId == null || mainAdId.isEmpty()) {
            mainAdId = pref.getNativeAdId(AdProvider.Google, AdFormat.MAIN);
        }
        if (videoAdId == null || videoAdId.isEmpty()) {
            videoAdId = pref.getNativeAdId(AdProvider.Google, AdFormat.VIDEO_BROWSE);
        }
        if (musicAdId == null || musicAdId.isEmpty()) {
            musicAdId = pref.getNativeAdId(AdProvider.Google, AdFormat.MUSIC_BROWSE);
        }
        if (videoPlaybackAdId == null || videoPlaybackAdId.isEmpty()) {
            videoPlaybackAdId = pref.getNativeAdId(AdProvider.Google, AdFormat.VIDEO_PLAYBACK);
        }
        isNewAdRule = pref.getIsNewAdRule();
        Log.d(TAG, "isNewAdRule : " + isNewAdRule);
        requestAdAfterPress = pref.getIsRequestAdAfterPress();
        period = pref.getNativeAdPeriod() * 1000;
        if (period < minPeriod) {
            period = minPeriod;
        }
    }

    /**
     * Lazily creates the one shared instance; synchronized so two threads cannot each create one.
     */
    public static synchronized AdMobNativeAdManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdMobNativeAdManager();
        }
        return sInstance;
    }

    /**
     * Non-forced load, so the refresh period applies.
     */
    public final synchronized void requestAd(Context context, String adId) {
        loadAd(context, adId, false);
    }

    /**
     * Delivers the slot's cached ad, then starts a load unless ads are disabled, a load is busy or
     * the slot is throttled; force skips only the throttle. Synchronized so two requests cannot
     * both pass the busy check and overwrite lastRequestedId.
     */
    public final synchronized void loadAd(Context context, String adId, boolean force) {

        /* check to see whether we should request ads */
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());

        // Ads are off unless the enable flag and the shown preference are both true, and off when
        // activation is enabled and the product is activated.
        boolean willRequest = App.getResBoolean(R.bool.CONFIG_ENABLE_ADMOB) && pref.isAdMobIsShown();
        if (willRequest && ProductActivation.isActivationEnabled() && ProductActivation.isActivated())
            willRequest = false;

        // Without a context or an id nothing is delivered and nothing is loaded.
        if (!willRequest || context == null || adId == null)
            return;

        boolean bypass = false;

        AdMobAdHolder target = null;

        // An id that matches none of the four leaves target null: no cached ad is delivered and
        // the period check is skipped, so every such request loads.
        if (adId.contentEquals(mainAdId)) {
            target = adMobMainAd;
        } else if (adId.contentEquals(videoAdId)) {
            target = adMobVideoAd;
        } else if (adId.contentEquals(musicAdId)) {
            target = adMobMusicAd;
        } else if (adId.contentEquals(videoPlaybackAdId)) {
            target = adMobVideoPlaybackAd;
        }

        // Delivery happens before the busy check, so a caller gets the slot's last ad even while
        // another load runs; an app-install ad takes precedence over a content ad.
        if (target != null) {
            if (target.appInstallAd != null) {
                notifyAppInstallAdLoaded(target.appInstallAd);
            } else if (target.contentAd != null) {
                notifyContentAdLoaded(target.contentAd);
            }
        }

        // A running load makes this request return without being queued; lastRequestedId stays on
        // the running load's id, so its result is filed in the right slot.
        if (adLoader != null && adLoader.isLoading()) {
            return;
        }

        this.lastRequestedId = adId;

        /* update ads over period  */

        if (target != null && !force) {

            // New rule, main slot: bypass unless more than an hour has passed. A last update 20
            // minutes ago gives 1200000 <= 3600000, so the request is bypassed.
            if (this.isNewAdRule && this.lastRequestedId.equals(this.mainAdId)) {
                bypass = !((System.currentTimeMillis() - target.lastUpdateTime) > newRuleWindow);

            } else {
                // Other slots load once the elapsed time exceeds period. With period 30000 and a
                // load 45 s ago, 45000 > 30000 and a load starts; at exactly 30000 it is bypassed.
                if ((System.currentTimeMillis() - target.lastUpdateTime) > this.period) {
                    bypass = false;
                } else {
                    bypass = true;
                }
            }

            /* do not requset ad now */
            if (bypass) {
                // A throttled request returns here unless adRequested is set; the cached ad has
                // already been delivered above either way.
                if (!adRequested) {
                    return;
                }
            }
        }

        // Cleared on every load, so one opened ad earns only one early refresh.
        adRequested = false;

        // A fresh loader is built for this context and id on each load; the listeners read
        // lastRequestedId at result time rather than the adId captured here.
        adLoader = new AdLoader.Builder(context, adId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        Log.d(TAG, "get Google NativeAppInstallAd success");
                        // The slot comes from lastRequestedId, which a request sets only once it
                        // is past the busy check, so it is the id this load was started for.
                        if (lastRequestedId.contentEquals(mainAdId)) {

                            // An app-install ad already in the slot is destroyed before the new
                            // holder takes its place.
                            if (adMobMainAd != null) {
                                if (adMobMainAd.appInstallAd != null) {
                                    adMobMainAd.appInstallAd.destroy();
                                    adMobMainAd = null;
                                }
                            }

                            adMobMainAd = new AdMobAdHolder(AdMobNativeAdManager.this, appInstallAd);
                            // This timestamp is what the refresh checks in loadAd measure from.
                            adMobMainAd.lastUpdateTime = System.currentTimeMillis();
                            GaEventTracker.sendEvent("AD", "AdMob Main", "onAppInstallAdLoaded");
                            AdStatsManager.getInstance().recordEvent(AdSlot.MAIN, AdEvent.ADMOB_SUCCESS);
                        } else if (lastRequestedId.contentEquals(videoAdId)) {

                            if (adMobVideoAd != null) {
                                if (adMobVideoAd.appInstallAd != null) {
                                    adMobVideoAd.appInstallAd.destroy();
                                    adMobVideoAd = null;
                                }
                            }

                            adMobVideoAd = new AdMobAdHolder(AdMobNativeAdManager.this, appInstallAd);
                            adMobVideoAd.lastUpdateTime = System.currentTimeMillis();
                            GaEventTracker.sendEvent("AD", "AdMob Video", "onAppInstallAdLoaded");
                            AdStatsManager.getInstance().recordEvent(AdSlot.VIDEO, AdEvent.ADMOB_SUCCESS);
                        } else if (lastRequestedId.contentEquals(musicAdId)) {

                            if (adMobMusicAd != null) {
                                if (adMobMusicAd.appInstallAd != null) {
                                    adMobMusicAd.appInstallAd.destroy();
                                    adMobMusicAd = null;
                                }
                            }

                            adMobMusicAd = new AdMobAdHolder(AdMobNativeAdManager.this, appInstallAd);
                            adMobMusicAd.lastUpdateTime = System.currentTimeMillis();
                            GaEventTracker.sendEvent("AD", "AdMob Music", "onAppInstallAdLoaded");
                            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.ADMOB_SUCCESS);
                        } else if (lastRequestedId.contentEquals(videoPlaybackAdId)) {

                            if (adMobVideoPlaybackAd != null) {
                                if (adMobVideoPlaybackAd.appInstallAd != null) {
                                    adMobVideoPlaybackAd.appInstallAd.destroy();
                                    adMobVideoPlaybackAd = null;
                                }
                            }

                            adMobVideoPlaybackAd = new AdMobAdHolder(AdMobNativeAdManager.this, appInstallAd);
                            adMobVideoPlaybackAd.lastUpdateTime = System.currentTimeMillis();
                            GaEventTracker.sendEvent("AD", "AdMob Video Playback", "onAppInstallAdLoaded");
                            //Video Playback Ad to music card
                            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.ADMOB_SUCCESS);
                        }
                        // The new ad is passed on even when lastRequestedId matched no slot and
                        // nothing was cached.
                        notifyAppInstallAdLoaded(appInstallAd);
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        Log.d(TAG, "get Google NativeContentAd success");
                        // Same filing as the app-install path, except that here a previous content
                        // ad in the slot is destroyed.
                        if (lastRequestedId.contentEquals(mainAdId)) {
                            if (adMobMainAd != null) {
                                if (adMobMainAd.contentAd != null) {
                                    adMobMainAd.contentAd.destroy();
                                    adMobMainAd = null;
                                }
                            }

                            adMobMainAd = new AdMobAdHolder(AdMobNativeAdManager.this, contentAd);
                            adMobMainAd.lastUpdateTime = System.currentTimeMillis();
                            GaEventTracker.sendEvent("AD", "AdMob Main", "onContentAdLoaded");
                            AdStatsManager.getInstance().recordEvent(AdSlot.MAIN, AdEvent.ADMOB_SUCCESS);
                        } else if (lastRequestedId.contentEquals(videoAdId)) {

                            if (adMobVideoAd != null) {
                                if (adMobVideoAd.contentAd != null) {
                                    adMobVideoAd.contentAd.destroy();
                                    adMobVideoAd = null;
                                }
                            }

                            adMobVideoAd = new AdMobAdHolder(AdMobNativeAdManager.this, contentAd);
                            adMobVideoAd.lastUpdateTime = System.currentTimeMillis();
                            GaEventTracker.sendEvent("AD", "AdMob Video", "onContentAdLoaded");
                            AdStatsManager.getInstance().recordEvent(AdSlot.VIDEO, AdEvent.ADMOB_SUCCESS);
                        } else if (lastRequestedId.contentEquals(musicAdId)) {

                            if (adMobMusicAd != null) {
                                if (adMobMusicAd.contentAd != null) {
                                    adMobMusicAd.contentAd.destroy();
                                    adMobMusicAd = null;
                                }
                            }

                            adMobMusicAd = new AdMobAdHolder(AdMobNativeAdManager.this, contentAd);
                            adMobMusicAd.lastUpdateTime = System.currentTimeMillis();
                            GaEventTracker.sendEvent("AD", "AdMob Music", "onContentAdLoaded");
                            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.ADMOB_SUCCESS);
                        } else if (lastRequestedId.contentEquals(videoPlaybackAdId)) {

                            if (adMobVideoPlaybackAd != null) {
                                if (adMobVideoPlaybackAd.contentAd != null) {
                                    adMobVideoPlaybackAd.contentAd.destroy();
                                    adMobVideoPlaybackAd = null;
                                }
                            }

                            adMobVideoPlaybackAd = new AdMobAdHolder(AdMobNativeAdManager.this, contentAd);
                            adMobVideoPlaybackAd.lastUpdateTime = System.currentTimeMillis();
                            GaEventTracker.sendEvent("AD", "AdMob Video Playback", "onContentAdLoaded");
                            //Video Playback Ad to music card
                            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.ADMOB_SUCCESS);
                        }
                        notifyContentAdLoaded(contentAd);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failure is reported and passed to callback but leaves the slot's
                        // holder and time untouched, so the old ad stays cached and the period
                        // still counts from when it loaded.
                        Log.d(TAG, "get Google native ad fail : " + errorCode);
                        if (lastRequestedId.contentEquals(mainAdId)) {
                            GaEventTracker.sendEvent("AD", "AdMob Main", "onError", "error: " + errorCode);
                            AdStatsManager.getInstance().recordEvent(AdSlot.MAIN, AdEvent.ADMOB_FAIL);
                        } else if (lastRequestedId.contentEquals(videoAdId)) {
                            GaEventTracker.sendEvent("AD", "AdMob Video", "onError", "error: " + errorCode);
                            AdStatsManager.getInstance().recordEvent(AdSlot.VIDEO, AdEvent.ADMOB_FAIL);
                        } else if (lastRequestedId.contentEquals(musicAdId)) {
                            GaEventTracker.sendEvent("AD", "AdMob Music", "onError", "error: " + errorCode);
                            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.ADMOB_FAIL);
                        } else if (lastRequestedId.contentEquals(videoPlaybackAdId)) {
                            GaEventTracker.sendEvent("AD", "AdMob Video Playback", "onError", "error: " + errorCode);
                            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.ADMOB_FAIL);
                        }

                        if (callback != null) {
                            callback.onAdFailed();
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        Log.d(TAG, "onAdOpened");
                        if (requestAdAfterPress) {
                            /* let the next request skip the refresh period */
                            adRequested = true;
                        }
                    }
                })
                .build();

        // Request analytics use the same slot mapping; the video playback slot is counted under
        // the MUSIC stats slot, as in the listeners.
        if (this.lastRequestedId.contentEquals(mainAdId)) {
            GaEventTracker.sendEvent("AD", "AdMob Main", "request ad");
            AdStatsManager.getInstance().recordEvent(AdSlot.MAIN, AdEvent.REQUEST);
        } else if (this.lastRequestedId.contentEquals(videoAdId)) {
            GaEventTracker.sendEvent("AD", "AdMob Video", "request ad");
            AdStatsManager.getInstance().recordEvent(AdSlot.VIDEO, AdEvent.REQUEST);
        } else if (this.lastRequestedId.contentEquals(musicAdId)) {
            GaEventTracker.sendEvent("AD", "AdMob Music", "request ad");
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.REQUEST);
        } else if (this.lastRequestedId.contentEquals(videoPlaybackAdId)) {
            GaEventTracker.sendEvent("AD", "AdMob Video Playback", "request ad");
            AdStatsManager.getInstance().recordEvent(AdSlot.MUSIC, AdEvent.REQUEST);
        }
        // Starts the load; its results arrive later through the listeners above.
        adLoader.loadAd(new PublisherAdRequest.Builder().build());
    }

    /**
     * Delivers to callback when one is set; otherwise the ad is dropped without notice.
     */
    private void notifyContentAdLoaded(NativeContentAd ad) {
        if (callback != null) {
            callback.onContentAdLoaded(ad);
        }
    }

    private void notifyAppInstallAdLoaded(NativeAppInstallAd ad) {
        if (callback != null) {
            callback.onAppInstallAdLoaded(ad);
        }
    }

    /**
     * Destroys both ad kinds held in each of the four slots and empties them; afterwards loadAd
     * finds no cached ad and nothing to throttle against, so the next request loads at once.
     */
    public static void destroyAll() {

        if (adMobMainAd != null) {
            if (adMobMainAd.contentAd != null) {
                adMobMainAd.contentAd.destroy();
            }

            if (adMobMainAd.appInstallAd != null) {
                adMobMainAd.appInstallAd.destroy();
            }
            adMobMainAd = null;
        }
        if (adMobVideoAd != null) {
            if (adMobVideoAd.contentAd != null) {
                adMobVideoAd.contentAd.destroy();
            }

            if (adMobVideoAd.appInstallAd != null) {
                adMobVideoAd.appInstallAd.destroy();
            }
            adMobVideoAd = null;
        }

        if (adMobMusicAd != null) {
            if (adMobMusicAd.contentAd != null) {
                adMobMusicAd.contentAd.destroy();
            }

            if (adMobMusicAd.appInstallAd != null) {
                adMobMusicAd.appInstallAd.destroy();
            }
            adMobMusicAd = null;
        }

        if (adMobVideoPlaybackAd != null) {
            if (adMobVideoPlaybackAd.contentAd != null) {
                adMobVideoPlaybackAd.contentAd.destroy();
            }

            if (adMobVideoPlaybackAd.appInstallAd != null) {
                adMobVideoPlaybackAd.appInstallAd.destroy();
            }
            adMobVideoPlaybackAd = null;
        }
    }
}
