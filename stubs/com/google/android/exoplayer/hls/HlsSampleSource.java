// Stand-in for ExoPlayer 1.x's HlsSampleSource: samples of an HLS stream's chunks.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

/**
 * Only stores its arguments; unlike ExoPlayer's, it loads and buffers no samples.
 */
public final class HlsSampleSource implements SampleSource {
    final HlsChunkSource chunkSource;
    final LoadControl loadControl;
    final int bufferSizeContribution;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
        this.bufferSizeContribution = bufferSizeContribution;
    }
}
