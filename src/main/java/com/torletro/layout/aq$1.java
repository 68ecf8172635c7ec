/*
 * Runnable that writes a progress percentage, followed by a percent sign, into the controller's
 * textPercent view; JsPlayerCallbacks posts it to the UI thread.
 */
package com.torletro.layout;

import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

final class aq$1 implements Runnable {
    final JsPlayerCallbacks callbacks;
    final Integer percent;

    aq$1(JsPlayerCallbacks callbacks, Integer percent) {
        this.callbacks = callbacks;
        this.percent = percent;
    }

    @Override
    public final void run() {
        TextView textPercent = (TextView) this.callbacks.controller.findViewById(R.id.textPercent);
        // Skipped when the current layout has no such view.
        if (textPercent != null) {
            textPercent.setText(this.percent.toString() + "%");
        }
    }
}
