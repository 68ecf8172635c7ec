/*
 * Maps attribute names to fixed int keys for reading styled view attributes; as compile-time
 * constants the values are copied into every class that reads them, so a changed value reaches
 * those classes only when they are rebuilt.
 */
package com.google.android.gms;

public final class R$attr {
    public static final int adSize = 2130772023;
    public static final int adSizes = 2130772024;
    public static final int adUnitId = 2130772025;
    public static final int buttonSize = 2130772239;
    public static final int castBackgroundColor = 2130772162;
    public static final int castButtonBackgroundColor = 2130772163;
    public static final int castButtonText = 2130772165;
    /**
     * Listed by name, not value: this is 2130772164, one below castButtonText just above it.
     */
    public static final int castButtonTextAppearance = 2130772164;
    public static final int castFocusRadius = 2130772167;
    public static final int castIntroOverlayStyle = 2130772176;
    public static final int castMiniControllerStyle = 2130772177;
    public static final int castShowImageThumbnail = 2130772168;
    public static final int castSubtitleTextAppearance = 2130772169;
    public static final int castTitleTextAppearance = 2130772166;
    public static final int circleCrop = 2130772210;
    public static final int colorScheme = 2130772240;
    public static final int imageAspectRatio = 2130772209;
    public static final int imageAspectRatioAdjust = 2130772208;
    public static final int scopeUris = 2130772241;
}
