/*
 * Common type for menu rows that report a view type.
 */
package com.torletro.layout;

public interface MenuItem {
    public abstract int getViewType();
}
