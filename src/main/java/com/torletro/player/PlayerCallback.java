/*
 * Receives state changes, preparation, seek completion, playback end, audio info and error codes
 * from AudioPlayerWrapper.
 */
package com.torletro.player;

public interface PlayerCallback {
    void onAudioInfo(int level);

    void onErrorCode(int errorCode);

    void onPlaybackCompleted();

    void onPrepared();

    void onSeekCompleted();

    void onStateChanged(PlayerState2 playerState);
}
