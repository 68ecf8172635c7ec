/*
 * Runs on the player's handler after onError2 posts it. It stops the player and reports the relay
 * failure as error 10009 through onError, so listeners receive the classified error code.
 */
package com.torletro.player;

import android.util.Log;

final class RelayErrorRunnable implements Runnable {
    final VideoPlayer player;
    final Exception error;

    RelayErrorRunnable(final VideoPlayer player, final Exception error) {
        this.player = player;
        this.error = error;
    }

    @Override
    public final void run() {
        player.logDebug("onRelayError: " + error.getMessage());
        Log.e("VideoPlayer", "TCP relay error.");
        player.mediaPlayer.stop();
        player.onError(player.mediaPlayer, 10009, 0);
    }
}
