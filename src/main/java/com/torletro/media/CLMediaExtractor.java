/*
 * Public facade over an extractor backend. Static factories choose either the extra extractor or
 * the platform MediaExtractor wrapper, hand it the data source and wrap it; every instance method
 * then forwards to that backend. The extra extractor is chosen when the caller asks for it, when
 * the file extension or streaming check accepts the source, or when the device check reports that
 * the native one may crash. Calls need API 16, and no call may follow release.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.torletro.media.utility.CLUtility;
import com.torletro.media.utility.DeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

@TargetApi(16)
public final class CLMediaExtractor {
    private final static String TAG = "CLMediaExtractor";

    /**
     * Lets the data source decide: extras when isSupportedByExtras accepts it, the native wrapper
     * otherwise.
     */
    public static CLMediaExtractor create(DataSource dataSource) {
        return CLMediaExtractor.create(dataSource, isSupportedByExtras(dataSource));
    }

    public static CLMediaExtractor createExtras(DataSource dataSource) {
        return CLMediaExtractor.create(dataSource, true);
    }

    public static CLMediaExtractor createNative(DataSource dataSource) {
        return CLMediaExtractor.create(dataSource, false);
    }

    static CLMediaExtractor create(DataSource dataSource, boolean useExtra) {
        ensureAPILevel();

        CLMediaExtractor$ExtractorAPI extractorAPI;
        // The device check overrides a false useExtra, so createNative can still return the extra
        // extractor.
        if (useExtra || DeviceInfo.mayCrashInNativeExtractor()) {
            Log.v(TAG, "extra extractor");
            extractorAPI = new CLMediaExtractorExtra();

        } else {
            Log.v(TAG, "native extractor");
            extractorAPI = CLMediaExtractorNative.wrap(new MediaExtractor());
        }

        // The data source is set before construction, so a returned instance is already opened. A
        // failing source throws IllegalStateException instead of returning.
        setDataSource(extractorAPI, dataSource);
        return new CLMediaExtractor(extractorAPI);
    }

    static CLMediaExtractor openAsset(Context context, String assetName, boolean useExtra) throws IOException {
        final AssetFileDescriptor afd = context.getAssets().openFd(assetName);
        try {
            DataSource dataSource = new DataSource.Builder(afd.getFileDescriptor()).offset(afd.getStartOffset()).length(afd.getDeclaredLength()).build();
            return create(dataSource, useExtra);
        } finally {
            // The descriptor is closed in finally whether create succeeds or throws. By then
            // create has already handed the descriptor, start offset and declared length to the
            // backend.
            afd.close();
        }
    }

    static void setDataSource(CLMediaExtractor$DataSink dest, DataSource dataSource) {
        try {
            // Routing example: a content Uri with a context that is neither local nor HTTP goes to
            // the context overload. Any local path, HTTP source, or source missing a Uri or
            // context falls through, in order, to the fd overload, then path with headers, then
            // the plain path.
            if (dataSource.isLocalPath() || dataSource.isHTTP() || dataSource.uri == null || dataSource.context == null) {
                if (dataSource.fd != null)
                    dest.setDataSource(dataSource.fd, dataSource.offset, dataSource.length);
                else if (dataSource.headers != null)
                    dest.setDataSource(dataSource.path, dataSource.headers);
                else
                    dest.setDataSource(dataSource.path);
            } else {
                dest.setDataSource(dataSource.context, dataSource.uri, dataSource.headers);
            }
        } catch (IOException e) {
            // The checked exception is rethrown unchecked, so factory callers declare no
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    static boolean isSupportedByExtras(DataSource dataSource) {
        ensureAPILevel();

        if (dataSource.path != null)
            if (CLMediaExtractorExtra.isSupportedFileExtension(CLUtility.getFileExtension(dataSource.path).toLowerCase(Locale.US)))
                return true;

        // Reached when there is no path or when its extension is not accepted.
        return CLMediaExtractorExtra.isSupportedByStreamingEngine(dataSource);
    }

    private static final boolean DEBUG_ALWAYS_USE_EXTRAS = false;
    private static final boolean DEBUG_NEVER_USE_EXTRAS = false;

    CLMediaExtractor(CLMediaExtractor$ExtractorAPI extractorAPI) {
        if (extractorAPI == null)
            throw new IllegalStateException("extractor implementation is null.");
        mImpl = extractorAPI;
    }

    /**
     * A second call does nothing because mImpl is already null. Every forwarding method after
     * release throws NullPointerException.
     */
    public final void release() {
        if (mImpl != null) {
            mImpl.release();
            mImpl = null;
        }
    }

    public final int getTrackCount() {
        return mImpl.getTrackCount();
    }

    public final MediaFormat getTrackFormat(int index) {
        return mImpl.getTrackFormat(index);
    }

    public final void selectTrack(int index) {
        mImpl.selectTrack(index);
    }

    public final void unselectTrack(int index) {
        mImpl.unselectTrack(index);
    }

    public final void seekTo(long timeUs, int seekMode) {
        mImpl.seekTo(timeUs, seekMode);
    }

    public final boolean advance() {
        return mImpl.advance();
    }

    public final int readSampleData(ByteBuffer byteBuf, int offset) {
        return mImpl.readSampleData(byteBuf, offset);
    }

    public final int getSampleTrackIndex() {
        return mImpl.getSampleTrackIndex();
    }

    public final long getSampleTime() {
        return mImpl.getSampleTime();
    }

    public final int getSampleFlags() {
        return mImpl.getSampleFlags();
    }

    public final boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info) {
        return mImpl.getSampleCryptoInfo(info);
    }

    public final long getCachedDuration() {
        return mImpl.getCachedDuration();
    }

    public final boolean hasCacheReachedEndOfStream() {
        return mImpl.hasCacheReachedEndOfStream();
    }

    public final Map getPsshInfo() {
        // Only backends that implement CLMediaExtractor$ExtractorAPI_18 answer this. For others,
        // such as CLMediaExtractorDVD, the cast throws ClassCastException.
        return ((CLMediaExtractor$ExtractorAPI_18)mImpl).getPsshInfo();
    }

    static final int UI_STATUS_PAUSED = 1;

    final void onStatusChanged(int newStatus) {
        // Backends that do not implement the listener skip the status without any error.
        if (mImpl instanceof CLMediaExtractor$OnStatusChangedListener)
            ((CLMediaExtractor$OnStatusChangedListener)mImpl).onStatusChanged(newStatus);
    }

    @Override
    public final String toString() {
        return "CLMediaExtractor [" + mImpl + "]";
    }

    private static void ensureAPILevel() {
        // Each factory calls this before any backend is built, so below API 16 nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            throw new UnsupportedOperationException("MediaExtractor requires API level 16, Android 4.1 'Jelly Bean'.");
    }

    private CLMediaExtractor$ExtractorAPI mImpl;
}
