package com.torletro.widget;

/**
 * The media mode of the top bar that a browser page sets when it switches source.
 */
public enum TopBarMode {
    /**
     * Declaration order sets ordinal(), so new values are best added at the end.
     */
    VIDEO, PHOTO, CLCloud
}
