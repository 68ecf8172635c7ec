/*
 * Lists the playback states AudioPlayerWrapper reports. toString returns each constant's stored
 * label, which equals its name, and that text appears in the wrapper's debug log.
 */
package com.torletro.player;

public enum PlayerState2 {
    ERROR("ERROR"),
    IDLE("IDLE"),
    PREPARING("PREPARING"),
    PREPARED("PREPARED"),
    PLAYING("PLAYING"),
    PAUSED("PAUSED"),
    STOPPED("STOPPED"),
    PLAYBACK_COMPLETED("PLAYBACK_COMPLETED"),
    SUSPEND("SUSPEND"),
    RESUME("RESUME"),
    SUSPEND_UNSUPPORTED("SUSPEND_UNSUPPORTED"),
    DESTROY("DESTROY"),
    END("END");

    private final String label;

    private PlayerState2(String label) {
        this.label = label;
    }

    public final String toString() {
        return this.label;
    }
}
