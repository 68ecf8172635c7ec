package com.torletro.huf4android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Noisy-audio receiver of a host: when the audio output is about to become noisy (a headset is
 * unplugged), the host is told through onHeadsetChanged. The host registers and unregisters it.
 */
public final class AccessEntry extends BroadcastReceiver {
    final HufHost host;

    AccessEntry(HufHost host) {
        this.host = host;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only the noisy-audio action reaches the host; any other action, or a null intent, is
        // ignored.
        if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            host.onHeadsetChanged();
        }
    }
}
