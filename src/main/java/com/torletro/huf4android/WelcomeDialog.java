/*
 * A dialog whose content and buttons are wired by WelcomeDialogBuilder. It calls the builder's
 * negative listener with code -2 on cancel and, when cancelOnBackPress is set, on back press. It
 * also consumes the first press of Menu and Search.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;

import com.torletro.powerdvd.PDA111031_01.R;

public final class WelcomeDialog extends Dialog {
    /**
     * Returns an empty string.
     */
    public static String getDummy() {
        return "";
    }

    private WelcomeDialogBuilder builder;

    boolean cancelOnBackPress;
    Button positiveButton;
    Button negativeButton;
    Activity activity;

    public WelcomeDialog(Context context, WelcomeDialogBuilder builder) {
        super(context, R.style.Dialog);
        this.builder = builder;
    }

    @Override
    public final void cancel() {
        // -2 matches DialogInterface.BUTTON_NEGATIVE; negativeListener must be set, or this throws
        // NullPointerException.
        this.builder.negativeListener.onClick(this, -2);
        super.cancel();
    }

    @Override
    public final void onBackPressed(){
        // Back press does nothing unless a caller has set activity.
        if (activity != null) {
            if (this.cancelOnBackPress) {
                this.builder.negativeListener.onClick(this, -2);
            }
            dismiss();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                // The initial press is consumed; repeat events fall through to the default
                // handling.
                if (event.getRepeatCount() == 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
