/*
 * Adds the API 18 call for reading PSSH data to the API 16 wrapper, forwarded to the same shared
 * MediaExtractor; wrap picks this class on Jelly Bean MR2 and later.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.os.Build;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
/*package*/ class CLMediaExtractorNative$ExtractorAPI_18 extends CLMediaExtractorNative$ExtractorAPI_16
        implements CLMediaExtractor$ExtractorAPI_18
{
    CLMediaExtractorNative$ExtractorAPI_18(final MediaExtractor extractor)
    {
        super(extractor);
    }

    public Map getPsshInfo() {
        return mExtractor.getPsshInfo();
    }
}
