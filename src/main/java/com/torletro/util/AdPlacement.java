package com.torletro.util;

/**
 * Where a banner ad is placed.
 */
public final class AdPlacement
{
    /**
     * BROWSER is the default placement of a BannerAdController.
     */
    public static final int BROWSER = 0;
    public static final int VIDEO_PLAYER = 1;
}
