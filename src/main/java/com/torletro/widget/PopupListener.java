/*
 * Popup callbacks; BottomBar calls onPopupShown before showing and onPopupDismiss on close.
 */
package com.torletro.widget;

public interface PopupListener
{
    void onPopupShown();

    void onPopupResult(boolean result, String message);

    void onPopupDismiss();
}
