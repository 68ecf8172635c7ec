package com.torletro.layout;

/**
 * A row of the top bar's overflow menu with an icon and a label. The view type is the menu item
 * id (TopBar.itemSelectAll, itemAbout, ...) that the click listener compares.
 */
public final class IconTextItem implements MenuItem {
    private int viewType;
    int iconRes;
    String label;
    boolean enabled;

    /**
     * All four values are stored as given; nothing is checked or looked up here.
     */
    public IconTextItem(int viewType, int iconRes, String label, boolean enabled) {
        this.viewType = viewType;
        this.iconRes = iconRes;
        this.label = label;
        this.enabled = enabled;
    }

    public final int getViewType() {
        return viewType;
    }
}
