package com.torletro.media.extra;

/**
 * Marks the engine that plays a DVD-Video directory.
 */
public interface DVDPlayer {
}
