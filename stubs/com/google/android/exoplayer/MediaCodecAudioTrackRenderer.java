// Stand-in for ExoPlayer 1.x's MediaCodecAudioTrackRenderer: holds its sources and settings.
package com.google.android.exoplayer;

import android.media.AudioManager;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    final SampleSource[] sources;
    final MediaCodecSelector codecSelector;
    final int streamType;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector codecSelector) {
        this(new SampleSource[] {source}, codecSelector, null, true, null, null, null,
                AudioManager.STREAM_MUSIC);
    }

    /** No DRM is supported; handler and listener receive no events, as nothing is rendered. */
    public MediaCodecAudioTrackRenderer(SampleSource[] sources, MediaCodecSelector codecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            Object eventListener, AudioCapabilities audioCapabilities, int streamType) {
        this.sources = sources;
        this.codecSelector = codecSelector;
        this.streamType = streamType;
    }
}
