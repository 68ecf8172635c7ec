/*
 * Turns telephony call-state changes into calls to one JavaScript callback on the controller,
 * passing a single lowercase state name.
 */
package com.torletro.layout;

import android.telephony.PhoneStateListener;
import android.util.Log;

public final class CallStateListener extends PhoneStateListener {
    final VideoPlayerController controller;

    public CallStateListener(VideoPlayerController vpc) {
        this.controller = vpc;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        Log.v(VideoPlayerController.TAG3, "onCallStateChanged(): ");
        String[] stateArgs;
        // Codes 0, 1 and 2 are the platform's idle, ringing and off-hook call states. Any other
        // code is only logged and passed on, with no JavaScript call.
        switch (state) {
            case 0:
                Log.v(VideoPlayerController.TAG3, "CALL_STATE_IDLE(): ");
                stateArgs = new String[1];
                stateArgs[0] = "idle";
                this.controller.CallJSFunction("huf.pal.onCallStateChangeCallback", stateArgs);
                break;
            case 1:
                Log.v(VideoPlayerController.TAG3, "CALL_STATE_RINGING(): ");
                stateArgs = new String[1];
                stateArgs[0] = "ringing";
                this.controller.CallJSFunction("huf.pal.onCallStateChangeCallback", stateArgs);
                break;
            case 2:
                Log.v(VideoPlayerController.TAG3, "CALL_STATE_OFFHOOK(): ");
                stateArgs = new String[1];
                stateArgs[0] = "offHook";
                this.controller.CallJSFunction("huf.pal.onCallStateChangeCallback", stateArgs);
                break;
        }
        // The superclass is called after the bridge call for every state, matched or not.
        super.onCallStateChanged(state, incomingNumber);
    }
}
