/*
 * Routes the session's master-thread messages to the session: feeding input, handling and
 * finishing seeks, starting the video and audio loops, switching audio tracks, passing status
 * changes to the extractor, restarting the decoder for a new surface, and preparing. The session
 * posts these codes itself, some at the front of the queue. Each listed case returns true once
 * handled, and all of this work runs on the thread that owns the Handler.
 */
package com.torletro.media;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

class MasterHandler implements Handler.Callback {
    final MediaSession2 session;
    static final int PROCESS_INPUT = 1;
    static final int SEEK = 2;
    static final int SEEK_DONE = 3;
    static final int START_VIDEO = 4;
    static final int START_AUDIO = 5;
    static final int SELECT_TRACK = 6;
    static final int CHANGE_STATUS = 7;
    static final int UPDATE_SURFACE = 8;
    static final int INIT = 1000;

    MasterHandler(MediaSession2 session) {
        this.session = session;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The casts expect the sender to put a SeekCommand, MediaFormat or Surface in obj.
        // SELECT_TRACK and CHANGE_STATUS carry their int in arg1.
        switch (msg.what) {
            case PROCESS_INPUT:
                session.onProcessInput();
                return true;

            case SEEK:
                session.onSeekInput((SeekCommand)msg.obj);
                return true;

            case SEEK_DONE:
                session.finishSeekIfNecessary();
                return true;

            case START_VIDEO:
                session.postNextVideoEvent(0);
                return true;

            case START_AUDIO:
                session.postNextAudioEvent(0);
                return true;

            case SELECT_TRACK:
                session.onSelectAudioTrack(msg.arg1, (MediaFormat)msg.obj);
                return true;

            case CHANGE_STATUS:
                session.onStatusChanged(msg.arg1);
                return true;

            case UPDATE_SURFACE:
                session.onRestartVideoDecoder((Surface)msg.obj);
                return true;

            case INIT:
                session.init();
                return true;

            // Returning false lets the Handler fall back to its own handleMessage.
            default:
                return false;
        }

    }
}
