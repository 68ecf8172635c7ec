/*
 * Blank menu row. MenuAdapter recognises it by its class as type 1.
 */
package com.torletro.layout;

public final class SpacerItem implements MenuItem {
    private int viewType;
    
    public final int getViewType() {
        return viewType;
    }
}
