/*
 * Notified when a control bar becomes shown or hidden.
 */
package com.torletro.widget;

public interface VisibilityListener {
    void onShow();
    void onHide();
}
