/*
 * A listener interface through which a player reports playback events, such as errors by code,
 * state changes and buffering, to its owner.
 */
package com.torletro.player;

public interface PlayerCallbacks
{
    void onSeekComplete();
    void onError(int errorCode);
    void onStateChanged(PlayerState state);
    void onProgress(Integer percent);
    void onBufferingChanged(boolean buffering);
    void onCompletion();
    void onAudioStreamChanged(int stream);
    void onPrepared();
}
