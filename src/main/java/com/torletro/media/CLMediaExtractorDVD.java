/*
 * Adapts a DvdExtractor to the extractor backend contract so it can sit behind CLMediaExtractor.
 * Sample reads, advancing, sample time, flags and cache state go straight to the DvdExtractor, and
 * everything is presented as one track at index 0. Data source, track format, track selection and
 * seeking throw AssertionError, because wrap builds the facade directly without
 * CLMediaExtractor.setDataSource; the seek error points to the navigator instead.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;

import com.torletro.media.dvd.DvdExtractor;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.Map;

final class CLMediaExtractorDVD implements CLMediaExtractor$ExtractorAPI {
    /**
     * Bypasses the factories, so no data source is set and no API level check runs.
     */
    static CLMediaExtractor wrap(DvdExtractor dvdExtractor) {
        return new CLMediaExtractor(new CLMediaExtractorDVD(dvdExtractor));
    }

    private CLMediaExtractorDVD(DvdExtractor dvdExtractor) {
        if (dvdExtractor == null)
            throw new IllegalStateException("DvdExtractor must not be null.");
        mExtractor = dvdExtractor;
    }

    public final boolean advance() {
        return mExtractor.advance();
    }

    public final long getCachedDuration() {
        return mExtractor.getCachedDuration();
    }

    public final int getSampleFlags() {
        return mExtractor.getSampleFlags();
    }

    public final long getSampleTime() {
        return mExtractor.getSampleTime();
    }

    public final boolean hasCacheReachedEndOfStream() {
        return mExtractor.hasCacheReachedEndOfStream();
    }

    public final int readSampleData(ByteBuffer byteBuf, int offset) {
        return mExtractor.readSampleData(byteBuf, offset);
    }

    /**
     * Each setDataSource overload throws; wrap never calls them.
     */
    public final void setDataSource(Context context, Uri uri, Map headers) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    public final void setDataSource(String path, Map headers) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    public final void setDataSource(String path) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    public final void setDataSource(FileDescriptor fd) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    public final void setDataSource(FileDescriptor fd, long offset, long length) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    public final void release() {
        // Only drops the reference: nothing is called on the DvdExtractor, and later forwarding
        // calls throw NullPointerException.
        mExtractor = null;
    }

    /**
     * Fixed at one, to match getSampleTrackIndex returning 0 for every sample.
     */
    public final int getTrackCount() {
        return 1;
    }

    public final MediaFormat getTrackFormat(int index) {
        throw new AssertionError("CLMediaExtractorDVD.getTrackFormat() must not be called!");
    }

    public final void selectTrack(int index) {
        throw new AssertionError("CLMediaExtractorDVD.selectTrack() must not be called!");
    }

    public final void unselectTrack(int index) {
        throw new AssertionError("CLMediaExtractorDVD.unselectTrack() must not be called!");
    }

    public final void seekTo(long timeUs, int seekMode) {
        throw new AssertionError("Seeking should be done with the navigator!");
    }

    public final int getSampleTrackIndex() {
        return 0;
    }

    public final boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info) {
        // Always false: samples carry no crypto info here.
        return false;
    }

    // The extractor to decorate and fill the missing bits
    private DvdExtractor mExtractor;
}
