/*
 * Dialog cancel listener that runs the given callback when the dialog is cancelled, for example by
 * the back key.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;

final class HufHost$6 implements DialogInterface.OnCancelListener {
    final HufHost host;
    final Runnable runnable;

    HufHost$6(HufHost hufHost, Runnable callback) {
        host = hufHost;
        runnable = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        runnable.run();
    }
}
