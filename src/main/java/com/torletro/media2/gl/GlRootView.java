package com.torletro.media2.gl;

import android.view.View;

/**
 * The GL view that a grid browser draws into. lock/unlock keep the render thread out while the
 * browser changes what is drawn.
 */
public interface GlRootView {
    View getView();

    void onPause();

    void onResume();

    void lock();

    void unlock();

    void setContentPane(HeaderView pane);

    void setPadding(int left, int top, int right, int bottom);

    void refreshLayout();

    /**
     * While true, layout refreshes are held back; false applies them.
     */
    void setOnConfigChangedState(boolean changing);
}
