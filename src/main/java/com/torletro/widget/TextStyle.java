package com.torletro.widget;

/**
 *  color / size / string of text
 */
public final class TextStyle {

    //=========================================================================
    //  Text
    //=========================================================================

    public String text = ""; // text string
    /**
     * LayoutDefaults.DEFAULT stands for no explicit color or size, so the consumer's own default
     * applies.
     */
    public int color = LayoutDefaults.DEFAULT; // text color
    public int size = LayoutDefaults.DEFAULT; // text size
    /**
     * Page types that the home and local entries of the page's menu select (see
     * TopBar.openSelectedItem); 0 keeps the current type.
     */
    public int homeCategory = 0;
    public int localCategory = 0;

}
