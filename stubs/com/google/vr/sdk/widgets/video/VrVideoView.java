// Stand-in for the Google VR SDK's VrVideoView: a plain view that renders no video. A load
// succeeds when the video can be opened and fails with the reason when not; the duration is read
// from the media's metadata; the position is where the video was loaded or last sought (a new
// frame is reported there), since nothing plays.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;

import com.google.vr.sdk.widgets.common.VrWidgetView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class VrVideoView extends VrWidgetView {
    private VrVideoEventListener eventListener;
    private volatile long duration;
    private long position;

    public VrVideoView(Context context) {
        super(context);
    }

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(VrVideoEventListener listener) {
        eventListener = listener;
    }

    /**
     * The options are ignored here; the VR SDK uses their input type to lay out stereo video.
     */
    public void loadVideo(final Uri uri, Options options) throws IOException {
        if (uri == null) {
            throw new IOException("no video");
        }
        position = 0;
        duration = 0;
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try (InputStream in = open(context, uri)) {
                    duration = readDuration(context, uri);
                } catch (IOException | RuntimeException e) {
                    error = String.valueOf(e);
                }
                final String loadError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VrVideoEventListener listener = eventListener;
                        if (listener == null) {
                            return;
                        }
                        if (loadError == null) {
                            listener.onLoadSuccess();
                            listener.onNewFrame();
                        } else {
                            listener.onLoadError(loadError);
                        }
                    }
                });
            }
        }, "VrVideoView load").start();
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return new FileInputStream(uri.getPath());
        }
        if (scheme.startsWith("http")) {
            return new URL(uri.toString()).openStream();
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    private static long readDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.getScheme() == null) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value != null ? Long.parseLong(value) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing held
            }
        }
    }

    /**
     * onCompletion is never reported here, since playback never starts or reaches the end.
     */
    public void playVideo() {
    }

    public void pauseVideo() {
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onNewFrame();
                }
            }
        });
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        eventListener = null;
    }

    public static class Options {
        /** 1: mono, 2: stereo over-under. */
        public int inputType = 1;
    }
}
