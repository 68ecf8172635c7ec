/*
 * Holds one animated float value. animateTo records a linear ramp from the last target to a new
 * one over a duration in milliseconds. getValue evaluates that ramp against the wall clock on each
 * call and clears running once the ramp reaches its end.
 */
package com.torletro.layout;

import android.util.Log;

final class ImageEffectElement {
    final PhotoPlayerController owner;
    float from;
    float to;
    float delta;
    long duration;
    long startTime;
    boolean running;
    Runnable onFinished;

    ImageEffectElement(PhotoPlayerController owner, float v) {
        this.owner = owner;
        from = 0.0f;
        to = 0.0f;
        delta = 0.0f;
        duration = 0L;
        startTime = 0L;
        running = false;
        onFinished = null;
        from = to = v;
    }

    final void setImmediately(float v) {
        from = to = v;
        running = false;
    }

    /**
     * The ramp starts from the previous target, not from the value currently shown, so
     * interrupting an animation makes it jump; a duration of 0 or less sets the value at once.
     */
    final void animateTo(long d, float v, Runnable run) {
        if (d <= 0L) {
            Log.w(PhotoPlayerController.TAG, "ImageEffectElement.Reset(): parameter error, the duration should great than 0!!");
            setImmediately(v);
            return;
        }
        duration = d;
        startTime = System.currentTimeMillis();
        from = to;
        to = v;
        delta = (to - from);
        running = true;
        onFinished = run;
    }

    final float getValue() {
        float value;
        if (!running) {
            value = to;
        } else {
            // Progress is clamped to 0..1; a ramp from 0 to 10 over 200 ms, for example, gives 2.5
            // after 50 ms and 10 from 200 ms on.
            float progress = Math.min(Math.max((float)(System.currentTimeMillis() - startTime) / (float)duration, 0.0f), 1.0f);
            if (progress >= 1.0f) {
                running = false;
            }
            value = from + progress * delta;
        }
        return value;
    }
}
