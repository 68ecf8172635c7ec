// Stand-in for ExoPlayer 1.x's ManifestFetcher: loads a manifest through a data source, parses
// it, and reports the result on the given looper.
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;
import java.io.InputStream;

public final class ManifestFetcher<T> {
    private final String manifestUri;
    private final DefaultUriDataSource dataSource;
    private final Parser<T> parser;

    public ManifestFetcher(String manifestUri, DefaultUriDataSource dataSource, Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(() -> {
            try (InputStream in = dataSource.open(Uri.parse(manifestUri))) {
                final T manifest = parser.parse(manifestUri, in);
                handler.post(() -> callback.onSingleManifest(manifest));
            } catch (final IOException e) {
                // Only an IOException reaches the callback here; a RuntimeException from parsing
                // escapes the thread with no callback, where ExoPlayer's loader reports it as an
                // error.
                handler.post(() -> callback.onSingleManifestError(e));
            }
        }, "ManifestFetcher").start();
    }

    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }
}
