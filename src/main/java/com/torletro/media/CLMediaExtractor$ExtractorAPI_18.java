/*
 * Optional extension; CLMediaExtractor.getPsshInfo casts its backend to this type and throws
 * ClassCastException if the backend lacks it.
 */
package com.torletro.media;

import android.annotation.TargetApi;

import java.util.Map;

@TargetApi(18)
interface CLMediaExtractor$ExtractorAPI_18 {
    Map getPsshInfo();
}
