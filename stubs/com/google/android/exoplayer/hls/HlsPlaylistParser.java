// Stand-in for ExoPlayer 1.x's HlsPlaylistParser: reads an M3U8 playlist. One with
// #EXT-X-STREAM-INF variants is a master playlist (#EXT-X-MEDIA:TYPE=AUDIO tags are its audio
// renditions); otherwise it is a media playlist of the segment URIs.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ExoPlayer's parser, this one keeps only raw URI lines and audio #EXT-X-MEDIA attribute
 * text, reading no bandwidth, codecs, resolutions or segment durations.
 */
public final class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {
    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header.");
        }
        List<String> variants = new ArrayList<>();
        List<String> audios = new ArrayList<>();
        List<String> segments = new ArrayList<>();
        boolean variantNext = false;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                audios.add(line.substring("#EXT-X-MEDIA:".length()));
            } else if (!line.startsWith("#")) {
                (variantNext ? variants : segments).add(line);
                variantNext = false;
            }
        }
        if (!variants.isEmpty()) {
            return new HlsMasterPlaylist(connectionUrl, variants, audios);
        }
        return new HlsMediaPlaylist(connectionUrl, segments);
    }
}
