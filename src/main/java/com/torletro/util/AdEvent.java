package com.torletro.util;

/**
 * Ad events that AdStatsManager counts, one statistics row each.
 */
public final class AdEvent
{
    /**
     * The values run from 0 to 5 without a gap, so they can index per-event arrays.
     */
    public static final int REQUEST = 0;
    public static final int FB_SUCCESS = 1;
    public static final int FB_FAIL = 2;
    public static final int ADMOB_SUCCESS = 3;
    public static final int ADMOB_FAIL = 4;
    public static final int FB_IMPRESSION = 5;
}
