/*
 * Starts MoovieliveActivity from home.mHufHost on click with a plain explicit intent, behaving the
 * same as OpenMoovieliveClickListener.
 */
package com.torletro.layout;

import android.content.Intent;
import android.view.View;

import com.torletro.moovielive.MoovieliveActivity;

final class OpenMoovieliveClickListener2 implements View.OnClickListener {
    final TabPage home;

    OpenMoovieliveClickListener2(TabPage home) {
        this.home = home;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(home.mHufHost, MoovieliveActivity.class);
        home.mHufHost.startActivity(intent);
    }
}
