/*
 * Dispatches PROCESS_AUDIO messages on the session's audio thread to onAudioEvent, which schedules
 * its next step itself; any other code returns false.
 */
package com.torletro.media;

import android.os.Handler;
import android.os.Message;

class AudioHandler implements Handler.Callback {
    final MediaSession2 session;
    static final int PROCESS_AUDIO = 1;

    AudioHandler(MediaSession2 session) {
        this.session = session;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case PROCESS_AUDIO:
                session.onAudioEvent();
                return true;

            // Returning false for unknown codes lets the Handler fall back to its own
            // handleMessage.
            default:
                return false;
        }

    }
}
