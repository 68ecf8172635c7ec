/*
 * Pairs a media controller provider with an optional media key listener; both fields are public
 * and mutable.
 */
package com.torletro.widget;

public final class ControllerHolder {
    public MediaKeyListener mediaKeyListener = null;
    public MediaControllerProvider controllerProvider = null;

    public ControllerHolder(MediaControllerProvider provider) {
        this.controllerProvider = provider;
    }
}
