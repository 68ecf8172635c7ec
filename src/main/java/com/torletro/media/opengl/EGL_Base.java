/*
 * Provides the shared error-checking step used after each EGL call. Both helpers fetch the code
 * through the subclass's eglGetError and hand it to GLMoreUtils, but only while CHECK_EGL_ERROR is
 * true.
 */
package com.torletro.media.opengl;

import android.annotation.SuppressLint;

import javax.microedition.khronos.egl.EGL10;

abstract class EGL_Base implements EGL_1_0 {
    private static final boolean CHECK_EGL_ERROR = true;

    protected void checkEGLError(String message) {
        if (CHECK_EGL_ERROR)
            GLMoreUtils.checkEGLError(this.eglGetError(), message);
    }

    protected void checkEGLError(boolean success, String message) {
        if (CHECK_EGL_ERROR)
            GLMoreUtils.checkEGLError(success, this.eglGetError(), message);
    }

    @SuppressLint("InlinedApi")
    static boolean isDefaultDisplayID(Object display_id) {
        // Accepts the EGL10 default-display object or any Number whose int value is zero.
        return display_id == EGL10.EGL_DEFAULT_DISPLAY || (display_id instanceof Number && ((Number) display_id).intValue() == 0);
    }
}
