package com.torletro.layout;

/**
 * Told when the page that a controller shows has changed.
 */
public interface PageListener {
    /**
     * Carries no arguments, so the listener queries the current page itself.
     */
    void onPageChanged();
}
