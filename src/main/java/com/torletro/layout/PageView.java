/*
 * Declares what a page offers: activation, background and root view access, bar and DOM
 * visibility, exit, pause and resume, and configuration-change hooks, plus the media keys it
 * inherits from MediaKeyListener.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.widget.MediaKeyListener;

public interface PageView extends MediaKeyListener {
    void activate();
    void deactivate();
    void loadBackground(boolean updateSurface);
    View getRootView();
    int getBGDrawable();
    int getHeadBGDrawable();
    void invokeViewBottomBarShowHide(boolean hide);
    void setDomVisibility(String selectors, boolean visibility, boolean invalidate);
    void exitPage();
    void onPause();
    void onResume();
    void preConfigChanged();
    void postConfigChanged();
}
