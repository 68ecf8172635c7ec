// Stand-in for ExoPlayer 1.x's HlsChunkSource: the chunks of an HLS playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Ignores the bandwidth meter and timestamp adjuster provider and, unlike ExoPlayer's, fetches no
 * chunks.
 */
public final class HlsChunkSource {
    final boolean isMaster;
    final DefaultUriDataSource dataSource;
    final HlsPlaylist playlist;
    final HlsTrackSelector trackSelector;

    public HlsChunkSource(boolean isMaster, DefaultUriDataSource dataSource, HlsPlaylist playlist,
            HlsTrackSelector trackSelector, DefaultBandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider) {
        this.isMaster = isMaster;
        this.dataSource = dataSource;
        this.playlist = playlist;
        this.trackSelector = trackSelector;
    }
}
