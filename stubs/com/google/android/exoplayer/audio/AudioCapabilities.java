// Stand-in for ExoPlayer 1.x's AudioCapabilities: the audio output's abilities (plain PCM here).
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {
    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
