package com.torletro.media;

/**
 * Loads the native media engine libraries once, in the order they depend on each other.
 */
public final class JNILoader {
    private static boolean sLoaded;

    private JNILoader() {
    }

    /**
     * Libraries load in dependency order, each after the ones it links against. sLoaded is set
     * only after all three succeed, so a failed load is tried again on the next call.
     */
    public static synchronized void ensureEngineLoaded() {
        if (!sLoaded) {
            System.loadLibrary("fribidi");
            System.loadLibrary("av");
            System.loadLibrary("clmf_jni");
            sLoaded = true;
        }
    }
}
