// Stand-in for ExoPlayer 1.x's MediaCodecSelector: which decoder a renderer uses.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    /** The platform's own decoders. */
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
