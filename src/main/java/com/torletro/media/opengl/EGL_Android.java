/*
 * Adapts the static EGL14 and EGLExt functions of android.opengl to the EGL_1_4 interface through
 * one shared instance returned by getInstance. Most wrappers call the matching EGL14 function,
 * then pass the outcome and the current eglGetError code to the checkEGLError helpers inherited
 * from EGL_Base, and return the raw result unchanged. Overloads without offsets forward to the
 * offset versions with offset 0. Parameters typed Object for pixmaps and display IDs are narrowed
 * to Integer before the native call. The NO_* constants and their accessor methods let
 * interface-based callers compare results without referring to EGL14 directly.
 */
package com.torletro.media.opengl;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;

/**
 * The annotation only tells lint which API level to assume; the only runtime version check in this
 * class is in eglPresentationTimeANDROID.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class EGL_Android extends EGL_Base implements EGL_1_4 {
    /**
     * Kept as a primitive int; the Object-returning accessor below autoboxes it to an Integer, and
     * eglGetDisplay passes it when isDefaultDisplayID accepts the caller's ID.
     */
    public static final int       EGL_DEFAULT_DISPLAY = EGL14.EGL_DEFAULT_DISPLAY;
    public static final EGLDisplay EGL_NO_DISPLAY      = EGL14.EGL_NO_DISPLAY;
    public static final EGLContext EGL_NO_CONTEXT      = EGL14.EGL_NO_CONTEXT;
    public static final EGLSurface EGL_NO_SURFACE      = EGL14.EGL_NO_SURFACE;

    @Override
    public Object EGL_DEFAULT_DISPLAY() {
        return EGL_DEFAULT_DISPLAY;
    }

    @Override
    public EGLDisplay EGL_NO_DISPLAY() {
        return EGL_NO_DISPLAY;
    }

    @Override
    public EGLContext EGL_NO_CONTEXT() {
        return EGL_NO_CONTEXT;
    }

    @Override
    public EGLSurface EGL_NO_SURFACE() {
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLConfig[] createConfigs(int numConfig) {
        // The array holds only nulls and serves as the output buffer for eglChooseConfig or
        // eglGetConfigs, which fill up to config_size slots. A negative count throws
        // NegativeArraySizeException.
        return new EGLConfig[numConfig];
    }

    @Override
    public boolean eglBindAPI(int api) {
        final boolean result = EGL14.eglBindAPI(api);
        // The boolean tells the checker whether the call failed, and the error code is read
        // immediately afterwards so that it belongs to this call and not to a later one.
        checkEGLError(result, "eglBindAPI");
        return result;
    }

    @Override
    public boolean eglBindTexImage(EGLDisplay dpy, EGLSurface surface, int buffer) {
        final boolean result = EGL14.eglBindTexImage(dpy, surface, buffer);
        // Only the error code is checked here, with no success flag, so a false result is judged
        // solely by what eglGetError reports.
        checkEGLError("eglBindTexImage");
        return result;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay dpy, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        // All three offsets are 0, so attributes, configs and the count are read from and written
        // to the start of their arrays.
        return eglChooseConfig(dpy, attrib_list, 0, configs, 0, config_size, num_config, 0);
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay dpy,
                                   int[] attrib_list, int attrib_list_offset,
                                   EGLConfig[] configs, int configs_offset, int config_size,
                                   int[] num_config, int num_config_offset) {
        final boolean result = EGL14.eglChooseConfig(dpy, attrib_list, attrib_list_offset, configs, configs_offset, config_size, num_config, num_config_offset);
        checkEGLError(result, "eglChooseConfig");
        return result;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay dpy, EGLSurface surface, Object native_pixmap) {
        // A non-Integer pixmap throws ClassCastException and a null one throws
        // NullPointerException on unboxing, both before EGL is reached.
        final boolean result = EGL14.eglCopyBuffers(dpy, surface, (Integer) native_pixmap);
        checkEGLError(result, "eglCopyBuffers");
        return result;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share_context, int[] attrib_list) {
        return eglCreateContext(dpy, config, share_context, attrib_list, 0);
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay dpy,
                                       EGLConfig config, EGLContext share_context, int[] attrib_list, int attrib_list_offset) {
        final EGLContext result = EGL14.eglCreateContext(dpy, config, share_context, attrib_list, attrib_list_offset);
        // Creation counts as failed exactly when EGL14 hands back EGL_NO_CONTEXT; the surface
        // creators below apply the same test against EGL_NO_SURFACE.
        checkEGLError(result != EGL_NO_CONTEXT, "eglCreateContext");
        return result;
    }

    @Override
    public EGLSurface eglCreatePbufferFromClientBuffer(EGLDisplay dpy, int buftype, int buffer, EGLConfig config, int[] attrib_list, int attrib_list_offset) {
        final EGLSurface result = EGL14.eglCreatePbufferFromClientBuffer(dpy, buftype, buffer, config, attrib_list, attrib_list_offset);
        checkEGLError(result != EGL_NO_SURFACE, "eglCreatePbufferFromClientBuffer");
        return result;
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attrib_list) {
        return eglCreatePbufferSurface(dpy, config, attrib_list, 0);
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay dpy,
                                              EGLConfig config, int[] attrib_list, int offset) {
        final EGLSurface result = EGL14.eglCreatePbufferSurface(dpy, config, attrib_list, offset);
        checkEGLError(result != EGL_NO_SURFACE, "eglCreatePbufferSurface");
        return result;
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay dpy, EGLConfig config, Object pixmap, int[] attrib_list) {
        // The Object pixmap must be an Integer; its unboxed value is what reaches
        // EGL14.eglCreatePixmapSurface.
        return eglCreatePixmapSurface(dpy, config, (Integer) pixmap, attrib_list, 0);
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay dpy,
                                             EGLConfig config, int pixmap, int[] attrib_list, int offset) {
        final EGLSurface result = EGL14.eglCreatePixmapSurface(dpy, config, pixmap, attrib_list, offset);
        checkEGLError(result != EGL_NO_SURFACE, "eglCreatePixmapSurface");
        return result;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object window, int[] attrib_list) {
        return eglCreateWindowSurface(dpy, config, window, attrib_list, 0);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay dpy,
                                             EGLConfig config, Object window, int[] attrib_list, int offset) {
        final EGLSurface result = EGL14.eglCreateWindowSurface(dpy, config, window, attrib_list, offset);
        checkEGLError(result != EGL_NO_SURFACE, "eglCreateWindowSurface");
        return result;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay dpy, EGLContext ctx) {
        final boolean result = EGL14.eglDestroyContext(dpy, ctx);
        checkEGLError(result, "eglDestroyContext");
        return result;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        final boolean result = EGL14.eglDestroySurface(dpy, surface);
        checkEGLError(result, "eglDestroySurface");
        return result;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute, int[] value) {
        return eglGetConfigAttrib(dpy, config, attribute, value, 0);
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay dpy,
                                      EGLConfig config, int attribute, int[] value, int offset) {
        final boolean result = EGL14.eglGetConfigAttrib(dpy, config, attribute, value, offset);
        checkEGLError(result, "eglGetConfigAttrib");
        return result;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] configs, int config_size, int[] num_config) {
        return eglGetConfigs(dpy, configs, 0, config_size, num_config, 0);
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay dpy,
                                 EGLConfig[] configs, int configs_offset, int config_size, int[] num_config, int num_config_offset) {
        final boolean result = EGL14.eglGetConfigs(dpy, configs, configs_offset, config_size, num_config, num_config_offset);
        checkEGLError(result, "eglGetConfigs");
        return result;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        final EGLContext result = EGL14.eglGetCurrentContext();
        // EGL returns EGL_NO_CONTEXT when nothing is current on the calling thread, and that
        // result is passed to the checker as unsuccessful; the current display and surface getters
        // below behave the same way.
        checkEGLError(result != EGL_NO_CONTEXT, "eglGetCurrentContext");
        return result;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        final EGLDisplay result = EGL14.eglGetCurrentDisplay();
        checkEGLError(result != EGL_NO_DISPLAY, "eglGetCurrentDisplay");
        return result;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        final EGLSurface result = EGL14.eglGetCurrentSurface(readdraw);
        checkEGLError(result != EGL_NO_SURFACE, "eglGetCurrentSurface");
        return result;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object display_id) {
        // Any ID that isDefaultDisplayID accepts becomes EGL_DEFAULT_DISPLAY. For example, Long 0L
        // is a Number with intValue 0 and so selects the default. Integer 5 is passed through as
        // 5, but Long 5L fails the Integer cast and throws ClassCastException.
        final EGLDisplay result = EGL14.eglGetDisplay(isDefaultDisplayID(display_id) ? EGL_DEFAULT_DISPLAY : (Integer) display_id);
        checkEGLError(result != EGL_NO_DISPLAY, "eglGetDisplay");
        return result;
    }

    /**
     * return last error code of EGL apis.
     */
    @Override
    public int eglGetError() {
        // EGL keeps one error code per thread and resets it to EGL_SUCCESS when it is read.
        // Because the wrappers already read it inside checkEGLError, calling this afterwards
        // reports EGL_SUCCESS rather than the wrapper's error.
        return EGL14.eglGetError();
    }

    // Major version goes to index 0 and minor version to index 1 of the same array.
    @Override
    public boolean eglInitialize(EGLDisplay dpy, int[] major_version) {
        // The single array must therefore have at least two elements.
        return eglInitialize(dpy, major_version, 0, major_version, 1);
    }

    public boolean eglInitialize(EGLDisplay dpy,
                                 int[] major_version, int major_offset, int[] minor_version, int minor_offset) {
        // Both versions are written into the caller's arrays at the given offsets only by this
        // call; the return value just reports whether initialization succeeded.
        final boolean result = EGL14.eglInitialize(dpy, major_version, major_offset, minor_version, minor_offset);
        checkEGLError(result, "eglInitialize");
        return result;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext ctx) {
        final boolean result = EGL14.eglMakeCurrent(dpy, draw, read, ctx);
        checkEGLError(result, "eglMakeCurrent");
        return result;
    }

    @Override
    public int eglQueryAPI() {
        final int result = EGL14.eglQueryAPI();
        // The bound API is returned as a plain int with no failure value, so only the error code
        // can reveal a problem.
        checkEGLError("eglQueryAPI");
        return result;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay dpy, EGLContext ctx, int attribute, int[] value) {
        return eglQueryContext(dpy, ctx, attribute, value, 0);
    }

    @Override
    public boolean eglQueryContext(EGLDisplay dpy,
                                   EGLContext ctx, int attribute, int[] value, int offset) {
        final boolean result = EGL14.eglQueryContext(dpy, ctx, attribute, value, offset);
        checkEGLError(result, "eglQueryContext");
        return result;
    }

    @Override
    public String eglQueryString(EGLDisplay dpy, int name) {
        final String result = EGL14.eglQueryString(dpy, name);
        // As with eglQueryAPI, there is no success flag to pass, so only the error code read after
        // the call is checked.
        checkEGLError("eglQueryString");
        return result;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay dpy, EGLSurface draw, int attribute, int[] value) {
        return eglQuerySurface(dpy, draw, attribute, value, 0);
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay dpy,
                                   EGLSurface draw, int attribute, int[] value, int offset) {
        final boolean result = EGL14.eglQuerySurface(dpy, draw, attribute, value, offset);
        checkEGLError(result, "eglQuerySurface");
        return result;
    }

    @Override
    public boolean eglReleaseTexImage(EGLDisplay dpy, EGLSurface surface, int buffer) {
        final boolean result = EGL14.eglReleaseTexImage(dpy, surface, buffer);
        checkEGLError("eglReleaseTexImage");
        return result;
    }

    @Override
    public boolean eglReleaseThread() {
        final boolean result = EGL14.eglReleaseThread();
        checkEGLError(result, "eglReleaseThread");
        return result;
    }

    @Override
    public boolean eglSurfaceAttrib(EGLDisplay dpy, EGLSurface draw, int attribute, int value) {
        final boolean result = EGL14.eglSurfaceAttrib(dpy, draw, attribute, value);
        checkEGLError(result, "eglSurfaceAttrib");
        return result;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface draw) {
        final boolean result = EGL14.eglSwapBuffers(dpy, draw);
        checkEGLError(result, "eglSwapBuffers");
        return result;
    }

    @Override
    public boolean eglSwapInterval(EGLDisplay dpy, int interval) {
        final boolean result = EGL14.eglSwapInterval(dpy, interval);
        checkEGLError(result, "eglSwapInterval");
        return result;
    }

    @Override
    public boolean eglTerminate(EGLDisplay dpy) {
        final boolean result = EGL14.eglTerminate(dpy);
        checkEGLError(result, "eglTerminate");
        return result;
    }

    @Override
    public boolean eglWaitClient() {
        final boolean result = EGL14.eglWaitClient();
        checkEGLError(result, "eglWaitClient");
        return result;
    }

    @Override
    public boolean eglWaitGL() {
        final boolean result = EGL14.eglWaitGL();
        checkEGLError(result, "eglWaitGL");
        return result;
    }

    @Override
    public boolean eglWaitNative(int engine) {
        final boolean result = EGL14.eglWaitNative(engine);
        checkEGLError("eglWaitNative");
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
        // The runtime check throws UnsupportedOperationException before EGLExt is touched, because
        // the @TargetApi annotation only silences lint and would not stop the call on API levels
        // below 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            throw new UnsupportedOperationException("This system is too old use eglPresentationTimeANDROID(). (It requires Android 4.3)");
        
        // The timestamp is in nanoseconds and is attached to the next buffer that eglSwapBuffers
        // posts for this surface.
        final boolean result = EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
        checkEGLError(result, "eglPresentationTimeANDROID");
        return result;
    }

    /**
     * The private constructor leaves getInstance as the only source of an instance.
     */
    private EGL_Android() {}

    public static EGL_Android getInstance() {
        // The holder class is initialized on the first call, so the instance is created lazily,
        // and JVM class initialization ensures only one is built even when several threads call
        // this at once.
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        static final EGL_Android INSTANCE = new EGL_Android();
    }
}
