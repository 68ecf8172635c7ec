package com.torletro.media2.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

/**
 * GlRootView on a GLSurfaceView for devices before API 14. While a configuration change runs,
 * layout requests are held back until it ends.
 */
public class GlRootViewLegacy extends GLSurfaceView implements GlRootView {
    private final ReentrantLock renderLock = new ReentrantLock();
    private HeaderView contentPane = null;
    private boolean configChanging = false;
    private boolean hasRenderer = false;

    public GlRootViewLegacy(Context context) {
        super(context);
    }

    /**
     * GLSurfaceView's pause and resume drive its render thread, which exists only once a renderer
     * is set.
     */
    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        hasRenderer = true;
    }

    @Override
    public void onPause() {
        // With no renderer there is no render thread to pause or resume, so the call is skipped.
        if (hasRenderer) {
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        if (hasRenderer) {
            super.onResume();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void lock() {
        renderLock.lock();
    }

    @Override
    public void unlock() {
        // ReentrantLock: only the thread that locked may unlock, otherwise
        // IllegalMonitorStateException is thrown.
        renderLock.unlock();
    }

    @Override
    public void setContentPane(HeaderView pane) {
        contentPane = pane;
        refreshLayout();
    }

    @Override
    public void refreshLayout() {
        // Skipped while the configuration changes; setOnConfigChangedState(false) makes up for it.
        if (!configChanging) {
            requestLayout();
        }
    }

    @Override
    public void setOnConfigChangedState(boolean changing) {
        configChanging = changing;
        if (!changing) {
            refreshLayout();
        }
    }
}
