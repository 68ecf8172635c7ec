/*
 * Polls the position every 300 ms while a seek is tracked and passes it to checkSeekPosition. That
 * call either completes the seek, which clears seeking and seekTarget and ends the loop, or issues
 * the seek again. On exit it always reports buffering as ended.
 */
package com.torletro.player;

import android.util.Log;

import com.torletro.media.CLMediaPlayerWrapper;

final class SeekCheckRunnable implements Runnable {
    final VideoPlayer player;
    final CLMediaPlayerWrapper wrapper;

    SeekCheckRunnable(final VideoPlayer player, final CLMediaPlayerWrapper wrapper) {
        this.player = player;
        this.wrapper = wrapper;
    }

    @Override
    public final void run() {
        Log.i("VideoPlayer", "checkSeeking start");
        while (player.seeking && player.seekTarget != -1) {
            try {
                Thread.sleep(300);
            } // 300ms
            catch (InterruptedException ie) {
            }
            player.checkSeekPosition(wrapper.getCurrentPosition());
        }
        Log.i("VideoPlayer", "checkSeeking end");
        player.onBufferingStateChanged(false);
    }
}
