/*
 * Lists the EGL 1.0 entry points with the android.opengl handle types, so GL code can call EGL
 * through this interface. Each call with an array has two forms: one reads from index 0 and one
 * takes explicit offsets into the arrays. Attribute lists follow the EGL rule of key/value pairs
 * ended by EGL_NONE. The four constant getters return the null handles and the default display id
 * that the calls accept.
 */
package com.torletro.media.opengl;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * The EGL 1.0 calls and constants, over the android.opengl EGL types, so the engine's GL code does
 * not depend on one EGL binding.
 */
interface EGL_1_0 {
    /**
     * Typed Object, like the display_id of eglGetDisplay, so the implementing binding picks the
     * real type.
     */
    Object EGL_DEFAULT_DISPLAY();
    EGLDisplay EGL_NO_DISPLAY();
    EGLContext EGL_NO_CONTEXT();
    EGLSurface EGL_NO_SURFACE();
    /**
     * Gives an array for eglChooseConfig and eglGetConfigs to fill, with room for numConfig
     * handles.
     */
    EGLConfig[] createConfigs(int numConfig);
    /**
     * num_config receives how many configs matched, and at most config_size of them are written to
     * configs.
     */
    boolean eglChooseConfig(EGLDisplay dpy, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config);
    boolean eglChooseConfig(EGLDisplay dpy, int[] attrib_list, int attrib_list_offset, EGLConfig[] configs, int configs_offset, int config_size, int[] num_config, int num_config_offset);
    boolean eglCopyBuffers(EGLDisplay dpy, EGLSurface surface, Object native_pixmap);
    /**
     * Pass EGL_NO_CONTEXT as share_context to create a context that shares no objects.
     */
    EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share_context, int[] attrib_list);
    EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share_context, int[] attrib_list, int attrib_list_offset);
    EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attrib_list);
    EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attrib_list, int offset);
    EGLSurface eglCreatePixmapSurface(EGLDisplay dpy, EGLConfig config, Object pixmap, int[] attrib_list);
    EGLSurface eglCreatePixmapSurface(EGLDisplay dpy, EGLConfig config, int pixmap, int[] attrib_list, int offset);
    EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object window, int[] attrib_list);
    EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object window, int[] attrib_list, int offset);
    boolean eglDestroyContext(EGLDisplay dpy, EGLContext ctx);
    boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface);
    boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute, int[] value);
    boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute, int[] value, int offset);
    boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] configs, int config_size, int[] num_config);
    boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] configs, int configs_offset, int config_size, int[] num_config, int num_config_offset);
    EGLContext eglGetCurrentContext();
    EGLDisplay eglGetCurrentDisplay();
    /**
     * readdraw selects the read or the draw surface, EGL_READ or EGL_DRAW.
     */
    EGLSurface eglGetCurrentSurface(int readdraw);
    EGLDisplay eglGetDisplay(Object display_id);
    /**
     * Returns the calling thread's last EGL error and resets it to EGL_SUCCESS, so read it right
     * after the failing call.
     */
    int eglGetError();
    boolean eglInitialize(EGLDisplay dpy, int[] major_version);
    /**
     * Binds the context to the calling thread; EGL_NO_SURFACE with EGL_NO_CONTEXT unbinds it.
     */
    boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext ctx);
    boolean eglQueryContext(EGLDisplay dpy, EGLContext ctx, int attribute, int[] value);
    boolean eglQueryContext(EGLDisplay dpy, EGLContext ctx, int attribute, int[] value, int offset);
    String eglQueryString(EGLDisplay dpy, int name);
    boolean eglQuerySurface(EGLDisplay dpy, EGLSurface draw, int attribute, int[] value);
    boolean eglQuerySurface(EGLDisplay dpy, EGLSurface draw, int attribute, int[] value, int offset);
    boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface draw);
    boolean eglTerminate(EGLDisplay dpy);
    boolean eglWaitGL();
    boolean eglWaitNative(int engine);
}
