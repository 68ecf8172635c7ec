/*
 * Delivers subtitle text posted by the player to its listener on the handler's looper thread,
 * holding the player only weakly so a queued message does not keep it reachable.
 */
package com.torletro.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class CLTimedTextDriver$Player$ShowSubtitleHandler extends Handler {

		private final WeakReference<CLTimedTextDriver$Player> mDriver;

		CLTimedTextDriver$Player$ShowSubtitleHandler(CLTimedTextDriver$Player player, Looper looper) {
			super(looper);
			mDriver = new WeakReference<CLTimedTextDriver$Player>(player);
		}

        @Override
        public void handleMessage(Message msg) {

            if (mDriver != null) {
            	CLTimedTextDriver$Player player = mDriver.get();
            	// The player was already collected, so the message is dropped.
            	if (player == null)
            		return;
            	
                if (player.mListener != null)
                	player.mListener.onTimedText((CLTimedText)msg.obj);
            }
        }
}
