package com.torletro.media;

/**
 * Defines the known MIME media types used by TorleTro products.
 */
public final class ContentType {

    /**
     * Canonicalize alternative audio format for a given audio MIME type.
     * 
     * @param type
     *            The MIME type of an audio format.
     */
    public static String getCanonicalType(String type) {
        // Only these two aliases are rewritten; any other string, including null, is returned
        // unchanged, so callers can compare the result against the constants below without a null
        // check.
        if ("audio/x-ms-ac3".equals(type)) {
            // An AC3 alias maps to the canonical AC3 type, so one decoder or license check covers
            // both spellings.
            type = MEDIA_MIMETYPE_AUDIO_AC3;
        } else if ("audio/vnd.dts.hd".equals(type)) {
            // DTS-HD is folded into plain DTS, so a DTS-HD stream is handled and licensed as DTS.
            type = MEDIA_MIMETYPE_AUDIO_DTS;
        }
        // The comparison is exact and case-sensitive, so "AUDIO/X-MS-AC3" would pass through
        // unchanged.
        return type;
    }

    /**
     * MIME type for WAVE file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_WAV = "audio/wav";

    /**
     * MIME type for OGG file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_OGG = "application/ogg";

    /**
     * MIME type for Matroska file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_MATROSKA = "video/x-matroska";

    /**
     * MIME type for 3GPP file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_3GPP = "video/3gpp";

    /**
     * MIME type for MP4 file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEG4 = "video/mp4";

    /**
     * MIME type for MPEG TS file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEGTTS = "video/vnd.dlna.mpeg-tts"; // ".ts"

    /**
     * MIME type for MPEG2TS file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEG2TS = "video/mp2ts"; // ".m2ts"

    /**
     * MIME type for MPEG Program Stream file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEG2PS = "video/mp2p"; // ".vob"

    /**
     * MIME type for AVI file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_AVI = "video/avi";

    /**
     * MIME type for digital transmission content protection file.
     */
    public static final String MEDIA_MIMETYPE_CONTAINER_DTCP = "application/x-dtcp1";

    /**
     * MIME type for MPEG-2 video elementary stream.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_MPEG2 = "video/mpeg2";

    /**
     * MIME type for H263 video elementary stream.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_H263   = MEDIA_MIMETYPE_CONTAINER_3GPP;

    /**
     * MIME type for MPEG-4 video elementary stream.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_MPEG4  = "video/mp4v-es";

    /**
     * MIME type for AVC video elementary stream.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_AVC    = "video/avc";

    /**
     * MIME type for VPX video elementary stream.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_VPX = "video/x-vnd.on2.vp8";

    /**
     * MIME type for RealVideo 10 video elementary stream.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_RV10 = "video/rv10";

    /**
     * MIME type for RealVideo 20 video elementary stream.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_RV20 = "video/rv20";

    /**
     * MIME type for RealVideo 30 video elementary stream.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_RV30 = "video/rv30";

    /**
     * MIME type for RealVideo 40 video elementary stream.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_RV40 = "video/rv40";

    /**
     * {@code "video/raw"}
     */
    public static final String MEDIA_MIMETYPE_VIDEO_RAW = "video/raw";

    /**
     * MIME type for MPEG Layer I audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_MPEG_LAYER_I = "audio/mpeg-L1";

    /**
     * MIME type for MPEG Layer II audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_MPEG_LAYER_II = "audio/mpeg-L2";

    /**
     * MIME type for MPEG Layer III audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_MPEG           = "audio/mpeg";

    /**
     * MIME type for AMR-NB audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_AMR_NB         = "audio/3gpp";

    /**
     * MIME type for AMR-WB audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_AMR_WB         = "audio/amr-wb";

    /**
     * MIME type for AAC audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_AAC            = "audio/mp4a-latm";

    /**
     * MIME type for AAC ADTS audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_AAC_ADTS       = "audio/aac-adts";

    /**
     * MIME type for VORBIS audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_VORBIS         = "audio/vorbis";

    /**
     * MIME type for WMA audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_WMA            = "audio/x-ms-wma";

    /**
     * MIME type for AC3 audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_AC3            = "audio/ac3";

    /**
     * MIME type for EAC3 audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_EAC3           = "audio/eac3";

    /**
     * MIME type for DTS audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_DTS            = "audio/dts";

    /**
     * MIME type for FLAC audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_FLAC           = "audio/flac";

    /**
     * MIME type for ALAC audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_ALAC           = "audio/alac";

    /**
     * MIME type for MONKEYS audio elementary stream. (ape)
     */
    public static final String MEDIA_MIMETYPE_AUDIO_MONKEYS        = "audio/x-monkeys-audio";

    /**
     * MIME type for G.711 A-law audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_G711_ALAW      = "audio/g711-alaw";

    /**
     * MIME type for G.711 mu-law audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_G711_MLAW      = "audio/g711-mlaw";

    /**
     * MIME type for RALF audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_RALF           = "audio/ralf";

    /**
     * MIME type for COOK audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_COOK           = "audio/cook";

    /**
     * MIME type for QCELP audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_QCELP          = "audio/qcelp";

    /**
     * MIME type for RA144 audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_RA_144         = "audio/ra-144";

    /**
     * MIME type for RA288 audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_RA_288         = "audio/ra-288";

    /**
     * MIME type for RAW audio elementary stream.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_RAW            = "audio/raw";

    /**
     * MIME type for SSA text elementary stream.
     */
    public static final String MEDIA_MIMETYPE_TEXT_SSA             = "application/x-ssa";

    /**
     * MIME type for ASS text elementary stream.
     */
    public static final String MEDIA_MIMETYPE_TEXT_ASS             = "application/x-ass";

    /**
     * MIME type for SubRip text elementary stream.
     */
    public static final String MEDIA_MIMETYPE_TEXT_SUBRIP          = "application/x-subrip";

    /**
     * MIME type for SAMI text elementary stream.
     */
    public static final String MEDIA_MIMETYPE_TEXT_SAMI            = "application/sami";

    /**
     * MIME type for 3GPP text elementary stream.
     */
    public static final String MEDIA_MIMETYPE_TEXT_3GPP            = "text/3gpp-tt";

    /* do not instantiate */
    private ContentType() {}
}
