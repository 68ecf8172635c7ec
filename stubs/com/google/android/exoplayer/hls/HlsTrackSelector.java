// Stand-in for ExoPlayer 1.x's HlsTrackSelector: picks the tracks of an HLS stream.
package com.google.android.exoplayer.hls;

public interface HlsTrackSelector {
}
