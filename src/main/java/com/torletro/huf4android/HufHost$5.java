/*
 * Dialog button listener that runs the given callback on each click, ignoring which dialog and
 * button triggered it.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;

final class HufHost$5 implements DialogInterface.OnClickListener {
    final HufHost host;
    final Runnable runnable;

    HufHost$5(HufHost hufHost, Runnable callback) {
        host = hufHost;
        runnable = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        runnable.run();
    }
}
