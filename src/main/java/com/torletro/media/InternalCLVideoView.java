/*
 * Surface access and render-mode control over a video view, implemented by classes in this
 * package.
 */
package com.torletro.media;

import android.view.SurfaceHolder;

import com.torletro.media.video.CLVideoView;

public abstract class InternalCLVideoView {
    public abstract boolean isSurfaceCreated();
    public abstract SurfaceHolder getSurfaceHolder();
    public abstract void setRenderMode(CLVideoView.RenderMode renderMode);
}
