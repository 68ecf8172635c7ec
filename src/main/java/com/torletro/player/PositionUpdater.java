/*
 * Polls the wrapper's player every 300 ms while running, keeps the wrapper's position in step, and
 * passes each reading to checkSeek so seeks can complete or be repeated. A reading 2000 ms or more
 * from the stored position is rejected until more than seven changing readings in a row are
 * rejected, and a zero reading while playing is replaced by a wall-clock estimate. The thread also
 * reports completion near the end and, through a PositionWatchdog2, posts a StallStopTask when the
 * position stays unchanged for over 30 seconds.
 */
package com.torletro.player;

import android.util.Log;

import com.torletro.wonton.DeviceProfile;

final class PositionUpdater extends Thread {
    final AudioPlayerWrapper owner;

    PositionUpdater(AudioPlayerWrapper audioPlayerWrapper) {
        this.owner = audioPlayerWrapper;
    }

    /**
     * Cleared by interrupt; checked at each loop pass and again before each poll.
     */
    private boolean running = true;
    private int lastPosition = 0;
    /**
     * Counts rejected readings that differed from the previous reading; reset whenever a reading
     * is accepted.
     */
    private int stalledCount = 0;

    public final void run() {
        this.watchdog = new PositionWatchdog2(this);
        // Seeds lastUpdateTime so the first estimate covers only about one 300 ms sleep.
        this.owner.lastUpdateTime = System.currentTimeMillis();
        while (this.running) {
            try {
                sleep(300);
                if (this.owner.mediaPlayer != null && this.owner.prepared && !this.owner.hasError && this.running) {
                    int currentPosition = this.owner.mediaPlayer.getCurrentPosition();
                    long now = System.currentTimeMillis();
                    // Example: stored 10000, last poll 300 ms ago, and the player reports 0 while
                    // playing, so the reading becomes 10300, capped at duration.
                    if (this.owner.getState() == PlayerState2.PLAYING && !this.owner.buffering && !this.owner.seeking && currentPosition == 0) {
                        currentPosition = this.owner.position + ((int) (now - this.owner.lastUpdateTime));
                        if (this.owner.duration < currentPosition) {
                            currentPosition = this.owner.duration;
                        }
                    }
                    this.owner.lastUpdateTime = now;
                    // Normal updates run unless a seek is pending. During a pending seek they run
                    // only once the target is cleared and the reading has not gone backwards;
                    // otherwise the reading goes straight to checkSeek.
                    if (!this.owner.seekPending || (this.owner.seekTarget < 0 && this.owner.position <= currentPosition)) {
                        int playerPosition = Math.abs(this.owner.position - currentPosition);
                        // Example: stored 5000 and reading 8000 give a gap of 3000, so the reading
                        // is rejected unless the stored position is 0 or stalledCount is already
                        // above 7.
                        if (playerPosition < 2000 || this.owner.position == 0 || this.stalledCount > 7) {
                            this.owner.position = currentPosition;
                            // On workaround devices, a reading that moved ends buffering.
                            if (this.owner.buffering && playerPosition != 0 && DeviceProfile.isWorkaroundDevice()) {
                                this.owner.setBuffering(false);
                            }
                            this.owner.checkSeek(currentPosition);
                            this.stalledCount = 0;
                        } else if (currentPosition != this.lastPosition) {
                            this.stalledCount++;
                        }
                        // Fires onPlaybackCompleted when the reading equals the stored position,
                        // the player reports a non-zero duration, the position is within its last
                        // 1000 ms and a callback is set. It fires again on each poll while these
                        // hold.
                        if (!(playerPosition != 0 || this.owner.mediaPlayer.getDuration() == 0 || this.owner.position < this.owner.mediaPlayer.getDuration() - 1000 || this.owner.callback == null)) {
                            this.owner.callback.onPlaybackCompleted();
                        }
                        this.lastPosition = currentPosition;
                        if (this.watchdog != null) {
                            PositionWatchdog2 current = this.watchdog;
                            int position = this.owner.position;
                            // Stops playback with an error when the position has not moved for too long.
                            if (current.lastPosition != position) {
                                current.lastPosition = position;
                                current.lastChangeTime = System.currentTimeMillis();
                            } else if (current.isStale() && !this.owner.stalled && this.owner.prepared) {
                                this.owner.handler.post(new StallStopTask(current));
                                this.owner.stalled = true;
                            }
                        }
                    } else {
                        this.owner.checkSeek(currentPosition);
                    }
                }
            } catch (Exception ignored) {
                Log.v("vThread", "Ignored exception:" + ignored.toString());
            }
        }
    }

    PositionWatchdog2 watchdog = null;

    @Override
    public final void interrupt() {
        this.running = false;
        this.watchdog = null;
        super.interrupt();
    }
}
