// Stand-in for Google Mobile Ads' AdRequest: an ad request; no ad is ever served for it.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The code every load fails with: the network had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
