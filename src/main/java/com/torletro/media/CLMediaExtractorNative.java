package com.torletro.media;

import android.media.MediaExtractor;
import android.os.Build;

/**
 * Base of the wrappers that delegate {@code CLMediaExtractor$ExtractorAPI} calls to a
 * framework {@code MediaExtractor}.
 */
/*package*/ abstract class CLMediaExtractorNative implements CLMediaExtractor$ExtractorAPI
{
    /**
     * Returns appropriate wrapper of {@code extractor} for the Android version on the device.
     *
     * @param extractor The low level instance of {@code MediaExtractor} backed by
     *                  the framework.
     * @return the wrapper delegating to {@code extractor}.
     */
    static CLMediaExtractorNative wrap(MediaExtractor extractor)
    {
        // A null extractor fails here, at wrap time, rather than later on the first delegated call
        // inside a wrapper.
        if (extractor == null)
            throw new NullPointerException("extractor is null");

        CLMediaExtractorNative wrapper = null;
        // The API 18 wrapper extends the API 16 one and adds getPsshInfo, which the framework
        // extractor only offers from JELLY_BEAN_MR2 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wrapper = new CLMediaExtractorNative$ExtractorAPI_18(extractor);
        } else {
            wrapper = new CLMediaExtractorNative$ExtractorAPI_16(extractor);
        }
        return wrapper;
    }
}
