package com.torletro.media;

import android.content.Context;
import android.net.Uri;

import java.io.FileDescriptor;
import java.util.Map;

/**
 * Where a session or an extractor reads its media from: a path or http(s) URL, a content Uri, or
 * a range of an open file. Made with {@link Builder}.
 */
public final class DataSource {
    /**
     * The length MediaPlayer takes to mean "to the end of the file".
     */
    static final long LENGTH_TO_END = 0x7ffffffffffffffL;

    /**
     * Each builder sets one of path, uri and fd, except that a file or http(s) Uri also fills
     * path.
     */
    public final String path;
    public final Context context;
    public final Uri uri;
    public final Map<String, String> headers;
    public final FileDescriptor fd;
    public final long offset;
    public final long length;

    private DataSource(Builder builder) {
        path = builder.path;
        context = builder.context;
        uri = builder.uri;
        headers = builder.headers;
        fd = builder.fd;
        offset = builder.offset;
        length = builder.length;
    }

    public boolean isHTTP() {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    public boolean isLocalPath() {
        // Any path that is not http(s) counts as local, whatever its form.
        return path != null && !isHTTP();
    }

    @Override
    public String toString() {
        // Shows the first of path, uri and fd that is set.
        return "DataSource [" + (path != null ? path : uri != null ? uri : fd) + "]";
    }

    public static final class Builder {
        String path;
        Context context;
        Uri uri;
        Map<String, String> headers;
        FileDescriptor fd;
        long offset;
        /**
         * Defaults to the whole file; offset defaults to 0.
         */
        long length = LENGTH_TO_END;

        /**
         * A file path or an http(s) URL.
         */
        public Builder(String path) {
            this.path = path;
        }

        public Builder(FileDescriptor fd) {
            this.fd = fd;
        }

        /**
         * A file Uri is kept as its path, an http(s) Uri as its URL; other Uris are opened through
         * the context.
         */
        public Builder(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
            final String scheme = uri.getScheme();
            // A Uri without a scheme is taken as a plain path.
            if (scheme == null || "file".equals(scheme)) {
                path = uri.getPath();
            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // path keeps the full URL with its query, so isHTTP holds for it.
                path = uri.toString();
            }
        }

        public Builder headers(Map<String, String> headers) {
            // The map is kept as given, not copied.
            this.headers = headers;
            return this;
        }

        public Builder offset(long offset) {
            this.offset = offset;
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        public DataSource build() {
            return new DataSource(this);
        }
    }
}
