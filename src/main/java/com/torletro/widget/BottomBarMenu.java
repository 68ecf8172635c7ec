/*
 * Describes one bottom-bar menu: its layout, the listener for its buttons and its button ids in
 * order, with the first kept as firstButtonId. showButtons makes each listed button found in a
 * given bar layout visible and wires it to the listener.
 */
package com.torletro.widget;

import android.view.View;

public final class BottomBarMenu
{
    public int layoutId;
    public int firstButtonId;
    int[] buttonIds = null;
    public BottomBarClickListener clickListener = null;

    public BottomBarMenu(int layoutId, BottomBarClickListener listener, int... buttonIds) {
        this.buttonIds = buttonIds;
        this.firstButtonId = buttonIds[0];
        this.layoutId = layoutId;
        this.clickListener = listener;
    }

    /*Calling this method to the menu bar layout to make specified buttons visible and clickable*/
    public final void showButtons(final View barLayout) {
        for (int buttonId : buttonIds) {
            final View button = barLayout.findViewById(buttonId);
            if (button != null) {
                button.setVisibility(View.VISIBLE);
                // An alpha of 240 out of 255 leaves the background slightly see-through.
                button.getBackground().setAlpha(240);
                button.setOnClickListener(clickListener);
            }
        }
    }
}
