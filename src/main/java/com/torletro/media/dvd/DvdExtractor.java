/*
 * Wraps one platform MediaExtractor that has one track selected. DvdNavigator.getExtractor creates
 * it, caches it per stream kind and frees it in stop() through release(). Sample calls pass
 * straight to the extractor, while the track format is read once at construction.
 */
package com.torletro.media.dvd;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Reads the samples of one stream of a DVD title, through the platform extractor.
 */
public final class DvdExtractor {
    private final MediaExtractor mExtractor;
    private final MediaFormat mFormat;

    DvdExtractor(MediaExtractor extractor, int track) {
        mExtractor = extractor;
        // The track is selected before its format is read, so reads and advances return only this
        // stream's samples.
        mExtractor.selectTrack(track);
        mFormat = extractor.getTrackFormat(track);
    }

    MediaFormat getFormat() {
        return mFormat;
    }

    public boolean advance() {
        return mExtractor.advance();
    }

    public long getCachedDuration() {
        return mExtractor.getCachedDuration();
    }

    public int getSampleFlags() {
        return mExtractor.getSampleFlags();
    }

    public long getSampleTime() {
        return mExtractor.getSampleTime();
    }

    public boolean hasCacheReachedEndOfStream() {
        return mExtractor.hasCacheReachedEndOfStream();
    }

    public int readSampleData(ByteBuffer byteBuf, int offset) {
        return mExtractor.readSampleData(byteBuf, offset);
    }

    void release() {
        mExtractor.release();
    }
}
