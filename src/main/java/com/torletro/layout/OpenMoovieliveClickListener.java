/*
 * Starts MoovieliveActivity from the host activity home.mHufHost when the attached view is
 * clicked, using an explicit intent with no extras.
 */
package com.torletro.layout;

import android.content.Intent;
import android.view.View;

import com.torletro.moovielive.MoovieliveActivity;

final class OpenMoovieliveClickListener implements View.OnClickListener {
    final TabPage home;

    OpenMoovieliveClickListener(TabPage home) {
        this.home = home;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(home.mHufHost, MoovieliveActivity.class);
        home.mHufHost.startActivity(intent);
    }
}
