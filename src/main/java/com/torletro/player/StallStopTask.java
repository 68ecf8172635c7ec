/*
 * Posted when the position stalls: stops the current player, logging any failure, then reports
 * code 10008 through onError whether or not the stop succeeded.
 */
package com.torletro.player;

import android.util.Log;

final class StallStopTask implements Runnable {
    final PositionWatchdog2 watchdog;

    StallStopTask(PositionWatchdog2 watchdog) {
        this.watchdog = watchdog;
    }

    public final void run() {
        try {
            this.watchdog.owner.owner.mediaPlayer.stop();
        } catch (Exception ignored) {
            Log.e("DoraemonAudioPlayerWrapper", "Fail to stop", ignored);
        }
        this.watchdog.owner.owner.onError(this.watchdog.owner.owner.mediaPlayer, 10008, 0);
    }
}
