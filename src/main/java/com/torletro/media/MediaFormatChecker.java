/*
 * Gathers size, duration, container MIME type and audio/video presence for a local path or content
 * Uri, then tests those values against a Filter of limits. Each constructor fills what it can up
 * front: the path constructor takes the size from the file, the Uri constructor from a MediaStore
 * query, and both then call init, which asks MediaMetadataRetriever for what is still unknown. For
 * http(s) sources only the media type is set, so size and duration stay -1. Track formats are read
 * lazily by getMediaFormats, which also sets the track count, and static helpers test whether the
 * platform MediaPlayer can prepare a source or which decoder handles a MIME type.
 */
package com.torletro.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects basic properties of a resource (local file/remote file), such as file size,
 * duration and container type.
 * <p>You can provide a {@link Filter} to check different resources with different
 * conditions.</p>
 */
public class MediaFormatChecker {

    private static final String TAG = "MediaFormatChecker";

    /**
     * Set once by a constructor: HTTP_FILE for http(s) sources, LOCAL_FILE otherwise, and it stays
     * UNKNOWN only when the Uri query returns no row.
     */
    private MediaType mMediaType = MediaType.UNKNOWN;

    /**
     * Microseconds; while it is -1 isPassed skips every duration bound.
     */
    private long mDurationUS = -1; // -1: UNKNOWN
    /**
     * Bytes; stays -1 for http sources and for a Uri with no MediaStore row.
     */
    private long mFileSize = -1;

    /**
     * The MediaStore value is replaced by the retriever's result once init gets past its duration
     * step.
     */
    private String mMIMEContainer = "";
    private final String mMIMEVideoCodec = "";
    private final String mMIMEAudioCodec = "";
    private int mTrackCount;
    /**
     * Cache filled by getMediaFormats; once set, later calls return it whatever path they pass.
     */
    private MediaFormat[] mMediaFormats;

    private boolean mHasVideo = false;
    private boolean mHasAudio = false;

    /**
     * Constructs this object with the given file path.
     */
    public MediaFormatChecker(String targetFilePath) throws IOException {
        // http(s) paths skip the existence check and the metadata probe.
        if ( isHTTP( targetFilePath )) {
            mMediaType = MediaType.HTTP_FILE;
        } else {
            final File targetFile = new File( targetFilePath );
            // A missing file is reported as an IOException whose message is the path.
            if (false == targetFile.exists()) {
                throw new IOException(targetFilePath);
            }
            mMediaType = MediaType.LOCAL_FILE;
            mFileSize = targetFile.length();
            // Size comes from the file first; init then fills duration, container type and track
            // flags.
            init( targetFilePath, null, null );
            dumpMeta();
        }
    }

    /**
     * Constructs this object with the given Uri.
     */
    public MediaFormatChecker(Context context, Uri targetUri) throws IOException {
        // Null arguments are rejected with an IOException that has no message.
        if (context == null || targetUri == null) {
            throw new IOException();
        }

        if ( isHTTP(targetUri) ) {
            mMediaType = MediaType.HTTP_FILE;
        } else {
            Log.d(TAG, "targetUri: " + targetUri.toString());
            // MediaStore supplies size, duration in milliseconds and MIME type; a null cursor or
            // no row leaves those fields at their defaults.
            Cursor cursor = context.getContentResolver().query(targetUri,
                    new String[]{MediaStore.MediaColumns.SIZE,
                            MediaStore.MediaColumns.DURATION,
                            MediaStore.MediaColumns.DATA,
                            MediaStore.MediaColumns.MIME_TYPE
                    }, null, null, null);
            if (cursor != null) {
                if(cursor.moveToFirst()) {
                    mMediaType = MediaType.LOCAL_FILE;
                    mFileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                    // For example 2500 ms becomes 2,500,000 µs; a positive value here keeps init
                    // from asking the retriever for duration.
                    mDurationUS = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)) * 1000; // milli to micro
                    mMIMEContainer = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                }
                cursor.close();
            }
            // init runs even when the query found nothing, so the retriever can still supply
            // duration, MIME type and track flags.
            init(null, context, targetUri);
            dumpMeta();
        }
    }

    private static boolean isHTTP(String path) {
        if (path != null) {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The scheme is compared ignoring case, so "HTTPS" counts here, unlike the String overload,
     * which matches only lowercase prefixes.
     */
    private static boolean isHTTP(Uri uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Probes playability by preparing a throwaway MediaPlayer synchronously, so it blocks for as
     * long as prepare takes. The Uri branch is used only when context and uri are both non-null,
     * and headers are passed only on API 14+ when non-null. Any Throwable from setDataSource or
     * prepare yields false, and the player is released either way.
     */
    @SuppressLint("NewApi")
    private static boolean defaultPlayerCanPlay(String path, Context context, Uri uri, Map extraHeaders) {
        boolean bRet = false;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (context != null && uri != null) {
                if (Build.VERSION.SDK_INT >= 14 && extraHeaders != null) {
                    mediaPlayer.setDataSource(context, uri, extraHeaders);
                } else {
                    mediaPlayer.setDataSource(context, uri);
                }
            } else {
                mediaPlayer.setDataSource(path);
            }

            mediaPlayer.prepare();
            bRet = true;
        } catch (Throwable tr) {
            bRet = false;
            Log.w(TAG, "The default player cannot play this resource!", tr);
        } finally {
            // release the native resources
            try {
                mediaPlayer.release();
            } catch (Throwable tr) {
                Log.e(TAG, "FATAL! failed to release MediaPlayer instance.", tr);
            }
        }

        return bRet;
    }

    static boolean defaultPlayerCanPlay(String path) {
        return defaultPlayerCanPlay(path, null, null, null);
    }

    static boolean defaultPlayerCanPlay(Context context, Uri uri) {
        return defaultPlayerCanPlay(null, context, uri, null);
    }

    /**
     * Runs only on API 10 and above; below that every field is left as it was. A non-null
     * targetFilePath takes precedence over the Uri. Any Throwable is logged and swallowed, so
     * fields set before the failing step keep their new values and later ones keep their old.
     */
    @SuppressLint("NewApi")
    void init(String targetFilePath, Context context, Uri targetUri) throws IOException {
        if (Build.VERSION.SDK_INT >= 10) {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                if (targetFilePath != null) {
                    metaRetriever.setDataSource(targetFilePath);
                } else {
                    metaRetriever.setDataSource(context, targetUri);
                }

                if ( mDurationUS <= 0 ) {
                    // For example "3000" becomes 3,000,000 µs; a missing key gives null,
                    // Integer.valueOf throws, and the catch skips the MIME and track-flag steps.
                    mDurationUS = Integer.valueOf(metaRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L; // milliseconds -> microseconds.
                }

                // This may set mMIMEContainer to null. isPassed() treats null like an empty,
                // undetectable container type.
                mMIMEContainer = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                // Only null versus non-null is tested; the returned string itself is not read.
                mHasVideo = (null != metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
                mHasAudio = (null != metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            } catch (Throwable tr) {
                Log.w(TAG, "init exception ", tr);
            } finally {
                metaRetriever.release(); // ignore whether release is success
            }
        }
    }

    private void dumpMeta() {
        Log.d(TAG, "mFileSize: " + Long.toString(mFileSize));
        Log.d(TAG, "mDurationUS: " + Long.toString(mDurationUS));
        Log.d(TAG, "mMIMEContainer: " + mMIMEContainer);
        Log.d(TAG, "mMIMEVideoCodec: " + mMIMEVideoCodec);
        Log.d(TAG, "mMIMEAudioCodec: " + mMIMEAudioCodec);
    }

    /**
     * To check whether the current target (the resource specified when construct this object) can pass the 'filter'.
     * @param filter the filter to indicate media limitations (ex: container type, max duration, max file size...etc).
     * @return if the current target passed the filter, it returns true, otherwise false.
     */
    public boolean isPassed(Filter filter) {
        // All five clauses must hold, and each treats a negative limit or an empty set as no
        // limit. Example: maxDuration 60,000,000 µs with mDurationUS 90,000,000 fails, while
        // mDurationUS -1 passes every duration bound; an unknown size of -1 passes any
        // non-negative maxFileSize because -1 is below it.
        return (filter.maxFileSize < 0 || mFileSize <= filter.maxFileSize) // maxFileSize of filter is negative means no limitation
                && (mDurationUS < 0
                    || ( (filter.maxDuration < 0 || mDurationUS <= filter.maxDuration)
                        && (filter.minDuration < 0 || mDurationUS >= filter.minDuration)
                        )
                ) // limitations of duration are same as maxFileSize
                && (filter.MIMEContainerSet.isEmpty() // empty means any container type are all right
                    || mMIMEContainer == null || mMIMEContainer.isEmpty() // undetectable container type is also all right
                    || filter.MIMEContainerSet.contains(mMIMEContainer)
                   ) // only specified container type are allowed
                && (filter.MIMEVideoCodecSet.isEmpty() // same as MIMEContainerSet
                    || mMIMEVideoCodec.isEmpty()
                    || filter.MIMEVideoCodecSet.contains(mMIMEVideoCodec)
                   )
                && (filter.MIMEAudioCodecSet.isEmpty() // same as MIMEContainerSet
                    || mMIMEAudioCodec.isEmpty()
                    || filter.MIMEAudioCodecSet.contains(mMIMEAudioCodec)
                   );
    }

    /**
     * Returns the first entry of the list from CLMediaCodec.NativeCodecs.decodersOf for this MIME
     * type, or null when that list is empty.
     */
    @TargetApi(16)
    public static MediaCodecInfo findDecoder(String mime) {
        List< MediaCodecInfo > list = CLMediaCodec.NativeCodecs.decodersOf(mime);
        return (list.isEmpty()) ? null : list.get(0);
    }

    public final MediaType getMediaType() {
        return mMediaType;
    }

    public final long getFileSize() {
        return mFileSize;
    }

    public final long getDurationUS() {
        return mDurationUS;
    }

    public final String getContainerMIME() {
        return mMIMEContainer;
    }

    public final String getVideoCodecMIME() {
        return mMIMEVideoCodec;
    }

    public final String getAudioCodecMIME() {
        return mMIMEAudioCodec;
    }

    public final int getTrackCount(){
        return mTrackCount;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final MediaFormat[] getMediaFormats(String targetFilePath){
        // The cached array is returned even when targetFilePath differs from the one first read.
        if(mMediaFormats != null) return mMediaFormats;

        MediaFormat[] mediaFormats = null;
        // CLMediaExtractor is tried first; any Throwable there falls back to the platform
        // MediaExtractor, and if that also throws, the result is null.
        try{
            mediaFormats = getMediaFormatsExtra(targetFilePath);
        }catch (Throwable t){
            try{
                mediaFormats = getMediaFormatsNative(targetFilePath);
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
        }

        return mediaFormats;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private final MediaFormat[] getMediaFormatsExtra(String targetFilePath){
        // Track count and array are stored before the loop, so getTrackCount reflects this read;
        // the extractor is released even if a track read throws, and that exception reaches
        // getMediaFormats for the fallback.
        CLMediaExtractor extractor = CLMediaExtractor.createExtras(new DataSource.Builder(targetFilePath).build());
        try{
            mTrackCount = extractor.getTrackCount();
            mMediaFormats = new MediaFormat[mTrackCount];
            for (int i = 0; i < mTrackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                Log.v(TAG, "ch" + i + " MimeType = " + format.getString(MediaFormat.KEY_MIME));
                mMediaFormats[i] = format;
            }
            return mMediaFormats;
        }finally {
            extractor.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private final MediaFormat[] getMediaFormatsNative(String targetFilePath){
        MediaExtractor extractor = new MediaExtractor();
        try {
            // An IOException here is printed and null returned; other exceptions propagate to
            // getMediaFormats, which catches them.
            extractor.setDataSource(targetFilePath);

            mTrackCount = extractor.getTrackCount();
            mMediaFormats = new MediaFormat[mTrackCount];
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                Log.v(TAG, "ch" + i + " MimeType = " + format.getString(MediaFormat.KEY_MIME));
                mMediaFormats[i] = format;
            }
            return mMediaFormats;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            extractor.release();
        }

        return null;
    }

    /**
     * Stays false for http sources, since init never runs for them.
     */
    public final boolean hasVideo(){
        return mHasVideo;
    }

    public final boolean hasAudio(){
        return mHasAudio;
    }

    /**
     * An object used by {@link MediaFormatChecker#isPassed(Filter) MediaFormatChecker},
     * to filter whether a media file can pass the filter or not.
     */
    public static class Filter {
        /**
         * A new Filter has every bound at -1 and every set empty, so any target passes it.
         */
        public Filter() {

        }

        /**
         * Duration bounds are in microseconds, like getDurationUS, and both are inclusive; any
         * negative value removes the bound. Each setter returns this for chaining.
         */
        public Filter maxDuration(long maxDurationUS) {
            this.maxDuration = maxDurationUS;
            return this;
        }
        long maxDuration = -1; // -1: no limit

        public Filter minDuration(long minDurationUS) {
            this.minDuration = minDurationUS;
            return this;
        }
        long minDuration = -1; // -1: no limit

        /**
         * Bytes, inclusive: a file of exactly this size passes.
         */
        public Filter maxFileSize(long maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }
        long maxFileSize = -1; // -1: no limit

        /**
         * Repeated calls accumulate and duplicates collapse; matching is exact string equality, so
         * case must match the detected MIME type.
         */
        public Filter allowContainer(String... MIMEContainers) {
            MIMEContainerSet.addAll(Arrays.asList(MIMEContainers));
            return this;
        }
        final Set MIMEContainerSet = new HashSet();

        public Filter allowVideoCodec(String... MIMEVideoCodecs) {
            MIMEVideoCodecSet.addAll(Arrays.asList(MIMEVideoCodecs));
            return this;
        }
        final Set MIMEVideoCodecSet = new HashSet();

        public Filter allowAudioCodec(String... MIMEAudioCodecs) {
            MIMEAudioCodecSet.addAll(Arrays.asList(MIMEAudioCodecs));
            return this;
        }
        final Set MIMEAudioCodecSet = new HashSet();
    }

    enum MediaType {
        UNKNOWN,
        LOCAL_FILE, // local file
        DVD_VIDEO,
        HTTP_FILE, // file reached over HTTP(S)
    }
}
