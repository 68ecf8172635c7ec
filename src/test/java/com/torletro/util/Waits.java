package com.torletro.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** For tests whose work runs on background threads and reports through the main looper. */
public final class Waits {
    private Waits() {
    }

    /** Runs the main looper until done holds, for at most 30 seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads time to post before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs what was posted on the pass that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
