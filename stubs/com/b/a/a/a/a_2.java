// Stand-in for the in-app billing helper's Base64 codec (obfuscated name): a(text) decodes.
package com.b.a.a.a;

import android.util.Base64;

public final class a_2 {
    private a_2() {
    }

    /** Throws IllegalArgumentException when the text is not Base64. */
    public static byte[] a(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
