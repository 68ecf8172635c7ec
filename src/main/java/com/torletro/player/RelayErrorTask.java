/*
 * Runs on the wrapper's handler after a relay failure: logs it, stops the current player and
 * passes code 10009 to onError, which moves the wrapper to ERROR.
 */
package com.torletro.player;

import android.util.Log;

final class RelayErrorTask implements Runnable {
    final AudioPlayerWrapper owner;
    final Exception exception;

    RelayErrorTask(AudioPlayerWrapper audioPlayerWrapper, Exception exception) {
        this.owner = audioPlayerWrapper;
        this.exception = exception;
    }

    public final void run() {
        this.owner.logEvent("onRelayError: " + this.exception.getMessage());
        Log.e("DoraemonAudioPlayerWrapper", "TCP relay error.");
        this.owner.mediaPlayer.stop();
        this.owner.onError(this.owner.mediaPlayer, 10009, 0);
    }
}
