/*
 * Close-button handler of the activated version dialog that only hides the dialog, leaving the
 * activation state and the tap counter as they are.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.widget.DialogBridge;

final class AboutPageController$8$3 implements View.OnClickListener
{

    final AboutPageController$8 outer;
    final DialogBridge dialog;

    AboutPageController$8$3(AboutPageController$8 _pcls8, DialogBridge dialogbridge)
    {
        outer = _pcls8;
        dialog = dialogbridge;
    }

    public final void onClick(View view)
    {
        dialog.hideDialog();
    }
}
