package com.torletro.media;

import android.os.Bundle;

/**
 * The MediaCodec call added in API level 19.
 */
interface CLMediaCodec$MediaCodecAPI_19 {
    /**
     * Applies parameter changes to a codec that is already running.
     */
    void setParameters(Bundle params);
}
