package com.torletro.common;

/**
 * An object that holds resources until its owner lets it go; the host releases each registered
 * script interface when it is destroyed.
 */
public interface Releasable {
    /**
     * The host calls this when it is destroyed; free held resources here.
     */
    void release();
}
