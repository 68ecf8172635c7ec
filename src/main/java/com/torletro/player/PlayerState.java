/*
 * Playback and lifecycle states of a player. toString returns the stored label, which for each
 * constant equals its name.
 */
package com.torletro.player;

public enum PlayerState
{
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
    
    private final String mLabel;
    
    private PlayerState(String label)
    {
        this.mLabel = label;
    }
    
    @Override
    public String toString()
    {
        return mLabel;
    }
}
