/*
 * Declares the KitKat-level call that stores geodata; CLMediaMuxer.setLocation casts its
 * implementation to this type.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
/*package*/ interface CLMediaMuxer$MuxerAPI_19 {
    /** See {@code MediaMuxer.setLocation(float, float)}. */
    public void setLocation(float latitude, float longitude);
}
