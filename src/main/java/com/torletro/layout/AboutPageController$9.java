/*
 * Click handler that shows the activation dialog from the host, with the controller's listener,
 * the serial-number prompt string and false as the last argument.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;

final class AboutPageController$9 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$9(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        ActivationDialog.showActivationDialog(outer.mHufHost, outer.listener, App.getResString(R.string.Please_enter_your_serial_number), false);
    }
}
