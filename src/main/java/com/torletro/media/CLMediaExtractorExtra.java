package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The engine's extractor, chosen for the containers listed in {@link #isSupportedFileExtension}
 * and for DTCP streams. The engine's own demuxers are not part of this build, so it reads through
 * the platform MediaExtractor.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class CLMediaExtractorExtra extends CLMediaExtractorNative$ExtractorAPI_18 {
    /**
     * Containers the engine plays itself rather than leaving them to the platform player.
     */
    private static final Set<String> EXTENSIONS = new HashSet<String>(Arrays.asList(
            "avi", "divx", "mkv", "mk3d", "flv", "wmv", "asf", "wma", "rm", "rmvb", "vob", "mpg", "mpeg",
            "ts", "tp", "trp", "m2t", "m2ts", "mts", "ogm", "dat"));

    CLMediaExtractorExtra() {
        // Each instance owns its own platform extractor.
        super(new MediaExtractor());
    }

    /**
     * @param extension lower-case file extension without the dot
     */
    static boolean isSupportedFileExtension(String extension) {
        // Case-sensitive: "MKV" is not found, so callers must pass the extension lower-cased.
        return EXTENSIONS.contains(extension);
    }

    /**
     * A DTCP-protected HTTP stream, told by its DTCP port header or its DTCP content type, goes
     * to the streaming engine.
     */
    static boolean isSupportedByStreamingEngine(DataSource dataSource) {
        final Map<String, String> headers = dataSource.headers;
        // Local sources, and HTTP sources without headers, carry neither DTCP marker.
        if (!dataSource.isHTTP() || headers == null) {
            return false;
        }
        // The port header counts by presence alone, whatever its value; the content type must
        // match exactly.
        return headers.containsKey(CLMediaPlayerWrapper.HEADER_DTCP_PORT)
                || ContentType.MEDIA_MIMETYPE_CONTAINER_DTCP.equals(headers.get(CLMediaPlayerWrapper.HEADER_CL_CONTENT_TYPE));
    }
}
