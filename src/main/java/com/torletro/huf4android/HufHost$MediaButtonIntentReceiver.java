/*
 * Turns hardware media button broadcasts into pending intents from MediaNotification. Only
 * ACTION_MEDIA_BUTTON intents that carry a key event are handled, and only on key release, so each
 * press fires once rather than on both down and up.
 */
package com.torletro.huf4android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.torletro.player.MediaNotification;

public class HufHost$MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String intentAction = intent.getAction();
        if (! Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        int action = event.getAction();
        if (action != KeyEvent.ACTION_UP) {
            return;
        }

        int keyCode = event.getKeyCode();
        PendingIntent retIntent = null;

        // Next maps to pending intent 3, previous to 1 and play/pause to 2; any other key leaves
        // retIntent null and nothing is sent.
        switch (keyCode) {
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            retIntent = MediaNotification.getPendingIntent(3);
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            retIntent = MediaNotification.getPendingIntent(1);
            break;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            retIntent = MediaNotification.getPendingIntent(2);
            break;
        }

        if (retIntent != null) {
            // A cancelled pending intent is ignored, so that press is silently dropped.
            try {
                retIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Do nothing
            }
        }
    }
}
