/*
 * Routes messages on the video handler thread to the session; unknown codes return false.
 * Preparation and frame processing share this thread, so they never overlap.
 */
package com.torletro.media;

import android.os.Handler;
import android.os.Message;

/**
 * A simple handler for video events.
 */
class VideoEventHandler implements Handler.Callback {
    static final int PROCESS_VIDEO = 1;
    static final int INIT = 2;
    static final int VIDEO_DECODE_ERROR = 3;
    final MediaSession session;

    VideoEventHandler(MediaSession session) {
        this.session = session;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        boolean processed = true;
        switch (msg.what) {
        case PROCESS_VIDEO:
            session.onVideoEvent();
            break;
        case INIT:
            // Runs the whole prepare sequence here, including any wait for a surface.
            session.init();
            break;
        case VIDEO_DECODE_ERROR:
            session.onVideoDecodeError();
            break;
        default:
            processed = false;
            break;
        }
        return processed;
    }
}
