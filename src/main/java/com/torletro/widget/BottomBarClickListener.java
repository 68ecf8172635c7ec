/*
 * View click listener that also reports whether it consumes the click.
 */
package com.torletro.widget;

import android.view.View;

public interface BottomBarClickListener extends View.OnClickListener
{
    boolean consumeClick();
}
