/*
 * Positive-button listener that opens the app's system settings page, passing request code 109 to
 * the host's goToAPPSettings.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;

final class HufHost$4 implements DialogInterface.OnClickListener {
    final HufHost host;

    HufHost$4(HufHost hufHost) {
        host = hufHost;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        host.goToAPPSettings(HufHost.ACTION_GO_TO_APP_SETTINGS_REQUEST_CODE);
    }
}
