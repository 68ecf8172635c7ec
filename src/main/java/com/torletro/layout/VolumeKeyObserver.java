/*
 * Content observer that tells JavaScript, with no arguments, about each reported change after the
 * base class has handled it; delivery uses the handler given at construction.
 */
package com.torletro.layout;

import android.database.ContentObserver;
import android.os.Handler;

final class VolumeKeyObserver extends ContentObserver {
    final VideoPlayerController controller;

    VolumeKeyObserver(VideoPlayerController vpc, Handler handler) {
        super(handler);
        this.controller = vpc;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onVolumeKeyEvent", null);
    }
}
