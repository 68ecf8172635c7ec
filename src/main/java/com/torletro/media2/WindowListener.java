/*
 * Index callbacks; MediaRenderAdapter calls onItemLoaded only for indices inside its active
 * window.
 */
package com.torletro.media2;

public interface WindowListener {
    void onItemLoaded(int itemId);
    void onItemUnloaded(int itemId);
}
