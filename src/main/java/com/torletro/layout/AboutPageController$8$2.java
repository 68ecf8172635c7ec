/*
 * Deactivate-button handler of the activated version dialog. It clears the activation flag, hides
 * the dialog, returns the layout to the home page and then signs out of the cloud, logging the
 * outcome.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.widget.DialogBridge;
import com.torletro.wonton.ProductActivation;

final class AboutPageController$8$2 implements View.OnClickListener
{

    final AboutPageController$8 outer;
    final DialogBridge dialog;

    AboutPageController$8$2(AboutPageController$8 _pcls8, DialogBridge dialogbridge)
    {
        outer = _pcls8;
        dialog = dialogbridge;
    }

    public final void onClick(View view)
    {
        ProductActivation.setActivated(false);
        dialog.hideDialog();
        LayoutManager layoutmanager = outer.outer.getLayoutManager();
        if (layoutmanager != null)
        {
            // The return to the home page is skipped when there is no layout manager, but the
            // sign-out below still runs.
            layoutmanager.popView(PageType.Home.label);
        }
        outer.outer.cloudManager.signOut(new AboutPageController$8$2$1(this));
    }
}
