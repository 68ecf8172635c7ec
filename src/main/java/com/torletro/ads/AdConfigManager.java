/*
 * Loads a Google Tag Manager container and copies its ad and feature settings into
 * ApplicationPreferences. The container is fetched with a preference for a fresh copy, and the
 * bundled raw resource serves as the default. loadContainer starts the asynchronous load. Its
 * callback runs applyContainer on success, then notifies any listener registered through
 * whenContainerReady, and marks the load finished either way. All state is static and shared:
 * holder, container, the pending listener and the initialized flag. getContainerString reads from
 * whichever container applyContainer last stored.
 */
package com.torletro.ads;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.ApplicationPreferences;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

public final class AdConfigManager {
    /**
     * Single pending listener set by whenContainerReady while no holder exists yet; a second
     * registration replaces the first.
     */
    static ResultCallback resultCallback = null;
    /**
     * Assigned only in applyContainer and cleared if starting the load throws; whenContainerReady
     * treats non-null as "ready now".
     */
    private static ContainerHolder holder = null;
    /**
     * Set once the load callback has run, whether the load succeeded or failed.
     */
    static boolean initialized = false;
    /**
     * Container taken from the last applied holder; stays null until then, so getContainerString
     * returns null.
     */
    private static Container container = null;

    public static void loadContainer(Application application) {

        try {
            // The 2-second value bounds how long the pending result waits before the callback
            // receives a result.
            TagManager.getInstance(application).loadContainerPreferFresh("GTM-XXXXXXX", R.raw.gtm_default_container)
                    .setResultCallback(
                            new ResultCallback() {

                                @Override
                                public final void onResult(Result result) {
                                    // The cast relies on loadContainerPreferFresh producing a
                                    // ContainerHolder result.
                                    ContainerHolder loadedContainerHolder = (ContainerHolder) result;
                                    if (loadedContainerHolder.getStatus().isSuccess()) {
                                        AdConfigManager.applyContainer(loadedContainerHolder);
                                        if (AdConfigManager.resultCallback != null) {
                                            AdConfigManager.resultCallback.onResult(loadedContainerHolder);
                                        }
                                        // Set only after the listener returns, so isLoaded()
                                        // called from inside the listener still reports false.
                                        AdConfigManager.initialized = true;
                                    } else {
                                        Log.e("GTMContainerManager", "GTM failure loading container");
                                        if (AdConfigManager.resultCallback != null) {
                                            AdConfigManager.resultCallback.onResult(null);
                                        }
                                        AdConfigManager.initialized = true;
                                    }
                                }
                            }, 2, TimeUnit.SECONDS
                    );
        } catch (Exception e) {
            // If starting the load throws, no callback is attached by this path, so initialized
            // stays false and the pending listener is not notified here.
            holder = null;
        }
    }

    /**
     * Stores the holder, asks it to refresh, then reads every known key from its container and
     * writes each to ApplicationPreferences in one pass.
     */
    public static void applyContainer(ContainerHolder containerHolder) {
        holder = containerHolder;
        containerHolder.refresh();
        Context appContext = App.getAppContext();

        if (holder != null) {
            ApplicationPreferences appPreferences = ApplicationPreferences.getInstance(appContext);

            container = holder.getContainer();
            // With no container, nothing is written to preferences, but the holder is still kept
            // and whenContainerReady will report ready.
            if (container != null) {
                String adVarSetting = container.getString("ADs_Set");
                String nativePeriod = container.getString("ADs_Main_Native_Period");
                String musicNativePosition = container.getString("ADs_Music_Native_Position");
                String videoNativePosition = container.getString("ADs_Video_Native_Position");

                String mainFbNativeAdId = container.getString("ADs_Main_FB_Native_Ad_Id_161223");
                String videoBrowseFbNativeAdId = container.getString("ADs_Video_Browse_FB_Native_Ad_Id_Testing");
                String musicBrowseFbNativeAdId = container.getString("ADs_Music_Browse_FB_Native_Ad_Id_Testing");
                String mainGoogleNativeAdId = container.getString("ADs_Main_Google_Native_Ad_Id_161223");
                String videoBrowseGoogleNativeAdId = container.getString("ADs_Video_Browse_GOOGLE_Native_Ad_Id");
                String musicBrowseGoogleNativeAdId = container.getString("ADs_Music_Browse_GOOGLE_Native_Ad_Id");

                String timesPromotePHD = container.getString("Number_Of_Times_Promote_PHD");
                String timesPromotePDR = container.getString("Number_Of_Times_Promote_PDR");
                String timesPromoteIteration = container.getString("Number_Of_Times_Promote_Iteration");
                boolean isSupportExtraFormat = container.getBoolean("Is_Support_Extra_Format");
                String musicExtraFormat = container.getString("Music_Extra_format");
                String videoExtraFormat = container.getString("Video_Extra_format");

                String videoEndAdType = container.getString("VideoEndADType");

                String dbMinimumVersion = container.getString("CL_DB_MIN_VER");
                boolean isSkipFbAd = container.getBoolean("IS_SKIP_FB_AD");
                boolean isNewAdRule = container.getBoolean("IS_NEW_AD_RULE");
                boolean isRequestAdAfterPress = container.getBoolean("IS_REQUEST_AD_AFTER_PRESS");
                boolean isAdImageFull = container.getBoolean("IS_AD_IMAGE_FULL");
                boolean isShowNewTag = container.getBoolean("IS_SHOW_NEW_TAG");

                String videoPlaybackFbNativeAdId = container.getString("ADs_Video_Playback_FB_Native_Ad_Id_Testing");
                String videoPlaybackGoogleNativeAdId = container.getString("ADs_Video_Playback_GOOGLE_Native_Ad_Id");
                String videoPlayBackInterstitialId = container.getString("ADs_Video_Playback_Interstitial_Ad_Id");

                String nativeAdType = container.getString("Native_Ads_Type");

                // Bundle builds ignore the container's provider choice and always store Google as
                // the native ad type.
                if (App.getResBoolean(R.integer.CONFIG_IS_BUNDLE_VER)) {
                    nativeAdType = AdProvider.Google.toString();
                }

                appPreferences.setAdVariation(adVarSetting);
                Log.d("GAUtil", new StringBuilder("nativeAdType:").append(nativeAdType).toString());
                Log.d("GAUtil", new StringBuilder("Main FB AD Id:").append(mainFbNativeAdId == null ? "" : mainFbNativeAdId).toString());
                Log.d("GAUtil", new StringBuilder("Main Google AD Id:").append(mainGoogleNativeAdId == null ? "" : mainGoogleNativeAdId).toString());
                Log.d("GAUtil", new StringBuilder("getVariationSetting ADs_Set = ").append(adVarSetting)
                        .append("ADs_Interstitial_TriggerDur = ").append(container.getString("ADs_Interstitial_TriggerDur"))
                        .append("Ads_Interstitial_TriggerFiles").append(container.getString("Ads_Interstitial_TriggerFiles")).toString());
                // The trigger duration and file count are read from the container again here; the
                // earlier reads only feed the log line.
                appPreferences.setAdTriggerRequirement(
                        container.getString("ADs_Interstitial_TriggerDur"),
                        container.getString("Ads_Interstitial_TriggerFiles")
                );

                appPreferences.setNativeAdPeriod(nativePeriod);
                appPreferences.setNativeAdMusicPos(musicNativePosition);
                appPreferences.setNativeAdVideoPos(videoNativePosition);
                appPreferences.setNativeAdId(mainFbNativeAdId, AdProvider.Facebook, AdFormat.MAIN);
                appPreferences.setNativeAdId(videoBrowseFbNativeAdId, AdProvider.Facebook, AdFormat.VIDEO_BROWSE);
                appPreferences.setNativeAdId(musicBrowseFbNativeAdId, AdProvider.Facebook, AdFormat.MUSIC_BROWSE);
                appPreferences.setNativeAdId(mainGoogleNativeAdId, AdProvider.Google, AdFormat.MAIN);
                appPreferences.setNativeAdId(videoBrowseGoogleNativeAdId, AdProvider.Google, AdFormat.VIDEO_BROWSE);
                appPreferences.setNativeAdId(musicBrowseGoogleNativeAdId, AdProvider.Google, AdFormat.MUSIC_BROWSE);
                appPreferences.setNativeAdsType(nativeAdType);
                appPreferences.setTimesPromotePHD(timesPromotePHD);
                appPreferences.setTimesPromotePDR(timesPromotePDR);
                appPreferences.setTimesPromoteIteration(timesPromoteIteration);
                appPreferences.setIsSupportExtraFormat(isSupportExtraFormat);
                appPreferences.setMusicExtraFormat(musicExtraFormat);
                appPreferences.setVideoExtraFormat(videoExtraFormat);
                appPreferences.setCLDBMinVersion(dbMinimumVersion);
                appPreferences.setIsSkipFbAd(isSkipFbAd);
                appPreferences.setIsNewAdRule(isNewAdRule);
                appPreferences.setIsRequestAdAfterPress(isRequestAdAfterPress);
                appPreferences.setIsAdImageFull(isAdImageFull);
                appPreferences.setIsShowNewTag(isShowNewTag);
                appPreferences.setVideoEndAdType(videoEndAdType);

                appPreferences.setNativeAdId(videoPlaybackFbNativeAdId, AdProvider.Facebook, AdFormat.VIDEO_PLAYBACK);
                appPreferences.setNativeAdId(videoPlaybackGoogleNativeAdId, AdProvider.Google, AdFormat.VIDEO_PLAYBACK);
                appPreferences.setPlaybackInterstitailID(videoPlayBackInterstitialId);
            }
        }
    }

    /**
     * Reports that a load attempt finished, not that it succeeded; check the holder passed to the
     * listener for that.
     */
    public static boolean isLoaded() {
        return initialized;
    }

    /**
     * If a holder is already applied, the callback runs at once on the caller's thread. Otherwise
     * it is stored and only runs when the load callback later fires.
     */
    public static void whenContainerReady(ResultCallback callback) {
        if (holder != null) {
            callback.onResult(holder);
        } else {
            resultCallback = callback;
        }
    }

    /**
     * Drops the pending listener so a later load result no longer reaches it.
     */
    public static void clearResultCallback() {
        resultCallback = null;
    }

    /**
     * Returns null until applyContainer has stored a non-null container.
     */
    public static String getContainerString(String key) {
        return container != null ? container.getString(key) : null;
    }
}
