/*
 * Holds the last observed position and when it changed; isStale becomes true after more than 30000
 * ms without a change.
 */
package com.torletro.player;

final class PositionWatchdog2 {
    final PositionUpdater owner;

    PositionWatchdog2(PositionUpdater positionUpdater) {
        this.owner = positionUpdater;
        this.lastChangeTime = System.currentTimeMillis();
    }

    int lastPosition;
    long lastChangeTime;

    final boolean isStale() {
        return System.currentTimeMillis() - this.lastChangeTime > 30000;
    }
}
