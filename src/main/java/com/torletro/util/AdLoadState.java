package com.torletro.util;

/**
 * Load state of a cached native ad slot.
 */
public final class AdLoadState
{
    /**
     * Plain ints; a slot holding any other value matches none of these.
     */
    public static final int IDLE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int FAILED = 3;
    public static final int INVALIDATED = 4;
}
