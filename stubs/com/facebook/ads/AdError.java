// Stand-in for Facebook Audience Network's AdError: why an ad did not load.
package com.facebook.ads;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    /** The error code. */
    public final int h;
    /** The error message. */
    public final String i;

    public AdError(int code, String message) {
        this.h = code;
        this.i = message;
    }
}
