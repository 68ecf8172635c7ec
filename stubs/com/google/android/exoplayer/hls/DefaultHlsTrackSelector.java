// Stand-in for ExoPlayer 1.x's DefaultHlsTrackSelector: the variants (video) or the audio
// renditions of a stream.
package com.google.android.exoplayer.hls;

import android.content.Context;

public final class DefaultHlsTrackSelector implements HlsTrackSelector {
    final boolean audio;

    private DefaultHlsTrackSelector(boolean audio) {
        this.audio = audio;
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector(false);
    }

    public static DefaultHlsTrackSelector newAudioInstance() {
        return new DefaultHlsTrackSelector(true);
    }
}
