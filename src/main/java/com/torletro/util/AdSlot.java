package com.torletro.util;

/**
 * Ad slots that AdStatsManager keeps counters for.
 */
public final class AdSlot
{
    /**
     * Each slot has its own request, success, fail and impression fields in AdCounters.
     */
    public static final int MAIN = 0;
    public static final int VIDEO = 1;
    public static final int MUSIC = 2;
}
