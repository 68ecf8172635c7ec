package com.torletro.util;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * To be implemented by an object interested in receiving notifications when an AdMob native ad is loaded
 */
public interface AdLoadListener {

    void onContentAdLoaded(NativeContentAd ad);

    void onAppInstallAdLoaded(NativeAppInstallAd ad);

    /**
     * Takes no argument, so a listener learns only that loading failed, not why.
     */
    void onAdFailed();
}
