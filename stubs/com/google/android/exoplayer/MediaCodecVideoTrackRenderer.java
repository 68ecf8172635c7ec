// Stand-in for ExoPlayer 1.x's MediaCodecVideoTrackRenderer: holds its source and settings.
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

/**
 * Unlike ExoPlayer's renderer, this one only keeps its arguments and decodes or shows nothing.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    final SampleSource source;
    final MediaCodecSelector codecSelector;
    final int videoScalingMode;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source,
            MediaCodecSelector codecSelector, int videoScalingMode) {
        this.source = source;
        this.codecSelector = codecSelector;
        this.videoScalingMode = videoScalingMode;
    }

    /** Handler and listener receive no events, as nothing is rendered. */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source,
            MediaCodecSelector codecSelector, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, Object eventListener, int maxDroppedFrameCountToNotify) {
        // The joining time and dropped-frame count are dropped.
        this(context, source, codecSelector, videoScalingMode);
    }
}
