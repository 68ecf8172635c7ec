/*
 * Adapts a framework MediaExtractor to the extractor API by forwarding each call, with its
 * arguments and result unchanged, to the one instance held in mExtractor. Because nothing is
 * added, MediaExtractor's own ordering rules apply as they are: a data source must be set before
 * tracks are queried, selected or read, and release ends use of the instance.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/*package*/ class CLMediaExtractorNative$ExtractorAPI_16 extends CLMediaExtractorNative
{
    /**
     * Protected so subclasses forward newer framework calls to the same extractor; set once in the
     * constructor and never replaced.
     */
    protected final MediaExtractor mExtractor;

    /**
     * CLMediaExtractorNative.wrap calls this only after rejecting a null extractor.
     */
    CLMediaExtractorNative$ExtractorAPI_16(final MediaExtractor extractor)
    {
        mExtractor = extractor;
    }

    public void setDataSource(Context context, Uri uri, Map headers) throws IOException {
        mExtractor.setDataSource(context, uri, headers);
    }

    public void setDataSource(String path, Map headers) throws IOException {
       mExtractor.setDataSource(path, headers);
    }

    public void setDataSource(String path) throws IOException {
        mExtractor.setDataSource(path);
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        mExtractor.setDataSource(fd);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset,
            long length) throws IOException {
        mExtractor.setDataSource(fd, offset, length);
    }

    public void release() {
        mExtractor.release();
    }

    public int getTrackCount() {
        return mExtractor.getTrackCount();
    }

    public MediaFormat getTrackFormat( int index) {
        return mExtractor.getTrackFormat(index);
    }

    public void selectTrack(int index) {
        mExtractor.selectTrack(index);
    }

    public void unselectTrack(int index) {
        mExtractor.unselectTrack(index);
    }

    /**
     * mode is passed through untouched, so it takes MediaExtractor's SEEK_TO_* constants.
     */
    public void seekTo(long timeUs, int mode) {
        mExtractor.seekTo(timeUs, mode);
    }

    public boolean advance() {
        return mExtractor.advance();
    }

    /**
     * Returns the framework's byte count for the current sample, or a negative value once no
     * sample remains.
     */
    public int readSampleData(ByteBuffer byteBuf, int offset) {
       return mExtractor.readSampleData(byteBuf, offset);
    }

    public int getSampleTrackIndex() {
        return mExtractor.getSampleTrackIndex();
    }

    public long getSampleTime() {
        return mExtractor.getSampleTime();
    }

    public int getSampleFlags() {
        return mExtractor.getSampleFlags();
    }

    public boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info) {
        return mExtractor.getSampleCryptoInfo(info);
    }

    public long getCachedDuration() {
        return mExtractor.getCachedDuration();
    }

    public boolean hasCacheReachedEndOfStream() {
        return mExtractor.hasCacheReachedEndOfStream();
    }
}
