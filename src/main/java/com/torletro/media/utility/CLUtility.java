package com.torletro.media.utility;

import android.media.AudioFormat;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the media engine.
 */
public final class CLUtility {
    /**
     * The second form needs a backslash after the brace, so plain braces in the text are kept.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>|\\{\\\\[^}]*\\}");
    /**
     * Matches <br>, <BR/> or <br /> in any case, and a literal \N.
     */
    private static final Pattern BREAK_PATTERN = Pattern.compile("(?i)<br\\s*/?>|\\\\N");

    private CLUtility() {
    }

    /**
     * The part of the name after the last dot, without the dot; "" when there is none.
     */
    public static String getFileExtension(String path) {
        // Only a dot after the last slash counts. For example, "a/b.tar.gz" gives "gz", while
        // "dir.d/file" gives "".
        final int slash = path.lastIndexOf('/');
        final int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1) : "";
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Microseconds of a clock that never goes back.
     */
    public static long monotonicTimeUS() {
        // elapsedRealtimeNanos keeps counting while the device sleeps.
        return SystemClock.elapsedRealtimeNanos() / 1000L;
    }

    /**
     * Drops subtitle markup: HTML-like tags such as &lt;i&gt; or &lt;font ...&gt; and SSA style
     * overrides such as {\an8}. Line breaks (&lt;br&gt;, \N) become newlines and the common entities
     * are decoded; surrounding blanks are trimmed.
     */
    public static String makeSubtitlePlainText(String text) {
        if (text == null) {
            // Null text gives an empty string.
            return "";
        }
        // Breaks are replaced before tags are removed; in the other order, TAG_PATTERN would
        // delete <br> as well.
        String plain = BREAK_PATTERN.matcher(text).replaceAll("\n");
        plain = TAG_PATTERN.matcher(plain).replaceAll("");
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        plain = plain.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
        return plain.trim();
    }

    /**
     * Bytes of one sample in the given AudioFormat encoding.
     */
    public static int AudioBytesPerSample(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            case AudioFormat.ENCODING_PCM_16BIT:
            // Any other encoding is treated as 16-bit.
            default:
                return 2;
        }
    }

    /**
     * The AudioTrack channel configuration: the decoder's channel mask when it gave one, otherwise
     * the usual layout for the channel count.
     */
    public static int AudioChannelOutConfig(int channelMask, int channelCount) {
        // A nonzero mask wins, even when it disagrees with channelCount.
        if (channelMask != 0) {
            return channelMask;
        }
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
            case 2:
            // Other counts, such as 3 or 5, fall back to stereo.
            default:
                return AudioFormat.CHANNEL_OUT_STEREO;
        }
    }
}
