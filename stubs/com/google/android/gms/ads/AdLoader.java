// Stand-in for Google Mobile Ads' AdLoader: loads native ads; none ever fills, so only the
// listener's onAdFailedToLoad(ERROR_CODE_NO_FILL) is called.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public final class AdLoader {
    private final AdListener adListener;
    private boolean loading;

    AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** True from a load until its answer (no fill) is delivered. */
    public boolean isLoading() {
        return loading;
    }

    public static final class Builder {
        private AdListener adListener;

        /**
         * The ad unit id is dropped here; the library sends it with each request.
         */
        public Builder(Context context, String adUnitId) {
        }

        /** Would receive app install ads; none is ever loaded. */
        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            return this;
        }

        /** Would receive content ads; none is ever loaded. */
        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
