/*
 * Adds the EGL 1.1 to 1.4 calls and the Android presentation time extension to the EGL 1.0 set.
 */
package com.torletro.media.opengl;

import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * The calls EGL added from 1.1 to 1.4, and the Android presentation time extension.
 */
interface EGL_1_4 extends EGL_1_0 {
    boolean eglBindAPI(int api);
    boolean eglBindTexImage(EGLDisplay dpy, EGLSurface surface, int buffer);
    EGLSurface eglCreatePbufferFromClientBuffer(EGLDisplay dpy, int buftype, int buffer, EGLConfig config, int[] attrib_list, int attrib_list_offset);
    int eglQueryAPI();
    boolean eglReleaseTexImage(EGLDisplay dpy, EGLSurface surface, int buffer);
    boolean eglReleaseThread();
    boolean eglSurfaceAttrib(EGLDisplay dpy, EGLSurface draw, int attribute, int value);
    /**
     * An interval of 0 makes swaps stop waiting for vertical sync.
     */
    boolean eglSwapInterval(EGLDisplay dpy, int interval);
    boolean eglWaitClient();
    /**
     * Sets the time, in nanoseconds, at which the next eglSwapBuffers on the surface is to be
     * shown, so it is called before that swap.
     */
    boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs);
}
