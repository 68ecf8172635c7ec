/*
 * Handler callback for the session's video thread: PROCESS_VIDEO runs one onVideoEvent step, which
 * posts the next step itself while playing. Any other code returns false.
 */
package com.torletro.media;

import android.os.Handler;
import android.os.Message;

class VideoHandler implements Handler.Callback {
    final MediaSession2 session;
    static final int PROCESS_VIDEO = 1;

    VideoHandler(MediaSession2 session) {
        this.session = session;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case PROCESS_VIDEO:
                session.onVideoEvent();
                return true;
            default:
                return false;
        }
    }
}
