/*
 * Receives FbNativeAdManager's results: a loaded ad, a load failure, or a close.
 */
package com.torletro.util;

public interface AdCallback {
    void onAdLoaded(com.facebook.ads.l ad);
    void onAdFailed();
    void onAdClosed();
}
