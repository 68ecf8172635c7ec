package com.torletro.media2.gl;

import android.annotation.TargetApi;
import android.content.Context;

/**
 * GlRootView for API 14 and later, which keeps its EGL context while paused, so the slots need
 * not be uploaded again on resume.
 */
@TargetApi(14)
public class GlRootViewApi14 extends GlRootViewLegacy {

    public GlRootViewApi14(Context context) {
        super(context);
        // Keeps the EGL context across pause, so the slots need not be uploaded again on resume.
        setPreserveEGLContextOnPause(true);
    }
}
