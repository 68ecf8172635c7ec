package com.torletro.media;

/**
 * Selects how video and audio are seeked.
 */
enum SeekType {
    /**
     * Seek video to the closest sync sample, then seek audio to the video position.
     */
    VIDEO_AUDIO,
    /**
     * Same as VIDEO_AUDIO, but seek video to the previous sync sample.
     */
    VIDEO_AUDIO_PREVIOUS_SYNC,
    /**
     * Seek video only, to the next sync sample; audio is not seeked.
     */
    VIDEO_ONLY
}
