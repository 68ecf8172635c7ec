/*
 * Routes messages on the audio handler thread to the session: periodic audio processing, audio
 * track switches and audio decode failures. Unknown codes return false so the looper treats them
 * as unhandled.
 */
package com.torletro.media;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;

/**
 * A simple handler for audio events.
 */
class AudioEventHandler implements Handler.Callback {
    static final int PROCESS_AUDIO = 1;
    static final int SELECT_TRACK = 2;
    static final int AUDIO_DECODE_ERROR = 3;
    final MediaSession session;
    
    AudioEventHandler(MediaSession session) {
        this.session = session;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean processed = true;
        switch (msg.what) {
        case PROCESS_AUDIO:
            session.onAudioEvent();
            break;
        case SELECT_TRACK:
            // arg1 carries the container track index and obj its MediaFormat, as packed by
            // MediaSession.onSelectTrack.
            session.onSelectAudioTrack(msg.arg1, (MediaFormat) msg.obj);
            break;
        case AUDIO_DECODE_ERROR:
            session.onAudioDecodeError();
            break;
        default:
            processed = false;
            break;
        }
        return processed;
    }
}
