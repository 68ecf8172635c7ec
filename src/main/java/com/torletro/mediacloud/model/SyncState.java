/*
 * Encodes an item's sync status as the integer stored in "isSync"; fromValue scans the constants
 * and returns UNSYNC for any number that does not match.
 */
package com.torletro.mediacloud.model;

public enum SyncState {
    UNSYNC(0),
    SYNCING(1),
    SYNCED(2);
    public final int value;

    private SyncState(int n2) {
        this.value = n2;
    }

    public static SyncState fromValue(int n) {
        for (SyncState syncState : SyncState.values()) {
            if (syncState.value != n) continue;
            return syncState;
        }
        return UNSYNC;
    }
}
