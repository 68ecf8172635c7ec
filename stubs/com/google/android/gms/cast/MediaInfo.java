// Stand-in for the Cast SDK's MediaInfo: what a cast device is asked to play.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private final int streamType;
    private final String contentType;
    private final MediaMetadata metadata;

    MediaInfo(String contentId, int streamType, String contentType, MediaMetadata metadata) {
        this.contentId = contentId;
        this.streamType = streamType;
        this.contentType = contentType;
        this.metadata = metadata;
    }

    public static final class Builder {
        private final String contentId;
        private int streamType = -1;
        private String contentType;
        private MediaMetadata metadata;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Builds without checks, whereas the Cast SDK throws IllegalArgumentException for an empty
         * content id or type or an unset stream type.
         */
        public MediaInfo build() {
            return new MediaInfo(contentId, streamType, contentType, metadata);
        }
    }
}
