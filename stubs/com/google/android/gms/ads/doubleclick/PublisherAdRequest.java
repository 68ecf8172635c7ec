// Stand-in for Google Mobile Ads' PublisherAdRequest: an ad request; no ad is ever served for it.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
