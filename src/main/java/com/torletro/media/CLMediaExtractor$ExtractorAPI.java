/*
 * Backend contract behind CLMediaExtractor, which forwards each of its track, seek and sample
 * calls to one implementation of these methods. Implementations also accept a data source through
 * the inherited DataSink overloads, which the factory calls before wrapping the backend.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

@TargetApi(16)
interface CLMediaExtractor$ExtractorAPI extends CLMediaExtractor$DataSink {
    void release();

    int getTrackCount();

    MediaFormat getTrackFormat(int index);

    void selectTrack(int index);

    void unselectTrack(int index);

    void seekTo(long timeUs, int mode);

    boolean advance();

    int readSampleData(ByteBuffer byteBuf, int offset);

    int getSampleTrackIndex();

    long getSampleTime();

    int getSampleFlags();

    boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info);

    long getCachedDuration();

    boolean hasCacheReachedEndOfStream();
}
