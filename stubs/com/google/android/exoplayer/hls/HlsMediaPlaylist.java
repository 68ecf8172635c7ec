// Stand-in for ExoPlayer 1.x's HlsMediaPlaylist: a playlist of media segments (their URIs).
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {
    public final List<String> segments;

    public HlsMediaPlaylist(String baseUri, List<String> segments) {
        super(baseUri);
        this.segments = segments;
    }
}
