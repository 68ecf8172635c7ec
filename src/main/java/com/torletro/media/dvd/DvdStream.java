package com.torletro.media.dvd;

/**
 * The elementary streams of a DVD title.
 */
public enum DvdStream {
    /**
     * getExtractor takes the first track whose MIME type starts with audio/ or video/.
     */
    Audio,
    Video
}
