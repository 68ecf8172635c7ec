// Stand-in for ExoPlayer 1.x's HlsMasterPlaylist: the variants of a stream and its separate
// audio renditions (each kept as its tag's attribute text).
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {
    public final List<String> variants;
    public final List<String> audios;

    public HlsMasterPlaylist(String baseUri, List<String> variants, List<String> audios) {
        super(baseUri);
        this.variants = variants;
        this.audios = audios;
    }
}
