// Stand-in for ExoPlayer 1.x's DefaultUriDataSource: opens a URI, over HTTP(S) or through the
// content resolver (file, content, android.resource), or a plain path.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource {
    private final Context context;
    private final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        // The bandwidth meter is ignored, so it sees no transfers; ExoPlayer passes it on to its
        // HTTP source as a transfer listener.
        this(context, userAgent);
    }

    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return new FileInputStream(uri.getPath());
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("Response code: " + code);
            }
            return connection.getInputStream();
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }
}
