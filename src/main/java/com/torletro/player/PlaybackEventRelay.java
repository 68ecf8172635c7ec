/*
 * Relays events from the custom player engine to every client listener registered on the service.
 * Each listener call is wrapped so a RemoteException from one client is logged and the loop moves
 * on to the next. On prepare it also starts playback and, if the service was not playing before,
 * pauses again right away through the wrapper and tells clients the player is paused.
 */
package com.torletro.player;

import android.os.RemoteException;
import android.util.Log;

final class PlaybackEventRelay
        implements PlayerCallback {

    /**
     * The service supplies the client list, the engine choice and the wasPlaying flag read in
     * onPrepared.
     */
    final MusicService service;
    /**
     * Wrapper used only to pause after prepare when playback should stay paused.
     */
    private AudioPlayerWrapper controller;

    // PlayerCallback
    @Override
    public final void onSeekCompleted() {
        for (ServicePlayerListener listener : this.service.clients) {
            try {
                listener.onSeekComplete();
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onSeekComplete", e);
            }
        }
    }

    @Override
    public final void onPlaybackCompleted() {
        for (ServicePlayerListener listener : this.service.clients) {
            try {
                listener.onCompletion();
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onCompletion", e);
            }
        }
    }

    @Override
    public final void onPrepared() {
        // Starts whichever engine the service selected; clients are told about prepare only after
        // playback has begun.
        if (service.useCustomEngine) {
            service.audioPlayer.play();
        } else {
            this.service.mediaPlayer.start();
        }

        for (ServicePlayerListener listener : service.clients) {
            try {
                listener.onPrepared();
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onPrepared", e);
            }
        }
        // If the service was not playing, the freshly started playback is paused at once and the
        // flag set back to true, so later prepares play normally.
        if (!service.wasPlaying) {
            this.controller.pause();
            service.wasPlaying = true;
            for (ServicePlayerListener listener : service.clients) {
                try {
                    listener.onMessage("Paused");
                } catch (RemoteException e) {
                    Log.e(MusicService.TAG, "onForceUpdateState", e);
                }
            }
        }

    }

    @Override
    public final void onErrorCode(int errorCode) {
        // Stops at the first client that returns true; the code is passed as both the what and
        // extra values, and the result is not returned to the engine.
        boolean result = false;
        // once a client has handled the error, the remaining clients are not asked
        for (ServicePlayerListener listener : this.service.clients) {
            try {
                if (!result) {
                    result = listener.onError(errorCode, errorCode);
                }
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onError", e);
            }
        }
    }

    @Override
    public final void onStateChanged(PlayerState2 state) {
        Log.d(MusicService.TAG, "onAudioStreamChanged:" + state.toString());
    }

    @Override
    public final void onAudioInfo(int info) {
        Log.d(MusicService.TAG, "onAudioStreamChanged:" + info);
    }

    public PlaybackEventRelay(MusicService service, AudioPlayerWrapper wrapper) {
        this.service = service;
        controller = wrapper;
    }
}
