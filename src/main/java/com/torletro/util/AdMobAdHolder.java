package com.torletro.util;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Holds a loaded AdMob native ad together with the manager that loaded it.
 */
final class AdMobAdHolder {
    /**
     * Only one of contentAd and appInstallAd is set, depending on which constructor built the
     * holder; the other stays null.
     */
    public NativeContentAd contentAd;
    public NativeAppInstallAd appInstallAd;
    public long lastUpdateTime;
    final AdMobNativeAdManager owner;

    public AdMobAdHolder(AdMobNativeAdManager owner, NativeContentAd adObj) {
        this.owner = owner;
        contentAd = adObj;
    }

    public AdMobAdHolder(AdMobNativeAdManager owner, NativeAppInstallAd adObj) {
        this.owner = owner;
        appInstallAd = adObj;
    }
}
