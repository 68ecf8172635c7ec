// Stand-in for ExoPlayer 1.x's ExtractorSampleSource: samples extracted from a media file.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Ignores the allocator and buffer size and extracts no samples.
 */
public final class ExtractorSampleSource implements SampleSource {
    final Uri uri;
    final DefaultUriDataSource dataSource;

    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }
}
