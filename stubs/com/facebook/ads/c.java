// Stand-in for Facebook Audience Network's AdError, under the obfuscated name the ad manager uses.
package com.facebook.ads;

public final class c extends AdError {
    public c(int code, String message) {
        super(code, message);
    }
}
