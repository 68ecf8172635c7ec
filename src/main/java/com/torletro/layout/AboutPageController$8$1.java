/*
 * Close-button handler for the version dialog shown after the fifth tap; it only hides the dialog
 * through the bridge it was built with.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.widget.DialogBridge;

final class AboutPageController$8$1 implements View.OnClickListener
{

    final AboutPageController$8 outer;
    final DialogBridge dialog;

    AboutPageController$8$1(AboutPageController$8 _pcls8, DialogBridge dialogbridge)
    {
        outer = _pcls8;
        dialog = dialogbridge;
    }

    public final void onClick(View view)
    {
        dialog.hideDialog();
    }
}
