/*
 * Holds the output format constants for CLMediaMuxer.create; the private constructor prevents
 * instances.
 */
package com.torletro.media;

public final class CLMediaMuxer$OutputFormat {
    /** See {@code MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4}. */
    public static final int MUXER_OUTPUT_MPEG_4 = 0;
    private CLMediaMuxer$OutputFormat() {}
}
