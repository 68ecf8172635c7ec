package com.torletro.player;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Forwards phone call states to the host's script callback as "idle", "offHook" or "ringing".
 */
public final class CallStateListener extends PhoneStateListener {
  /**
   * The service.
   */
  final AudioPlayer service;

  /**
   * Constructs a new <code>CallStateListener</code>.
   *
   * @param service the service running the listener.
   */
  public CallStateListener(AudioPlayer service) {
    super();
    this.service = service;
  }

  /**
   * Called when the call state changes.
   *
   * @param state  The new state for telephony
   * @param number The phone number
   */
  @Override
public final void onCallStateChanged(int state, String number) {
    Log.v(AudioPlayer.TAG, "onCallStateChanged(): ");
    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE:
        Log.v(AudioPlayer.TAG, "CALL_STATE_IDLE(): ");
        String[] idle_arg = {"idle"};
        service.host.CallJSFunction("huf.pal.onCallStateChangeCallback", idle_arg);
        break;
      case TelephonyManager.CALL_STATE_OFFHOOK:
        Log.v(AudioPlayer.TAG, "CALL_STATE_OFFHOOK(): ");
        String[] off_hook_arg = {"offHook"};
        service.host.CallJSFunction("huf.pal.onCallStateChangeCallback", off_hook_arg);
        break;
      case TelephonyManager.CALL_STATE_RINGING:
        Log.v(AudioPlayer.TAG, "CALL_STATE_RINGING(): ");
        String[] ringing_arg = {"ringing"};
        service.host.CallJSFunction("huf.pal.onCallStateChangeCallback", ringing_arg);
        break;
      default:
        // Any other state is not forwarded.
        break;
    }
    // The base handler is called after forwarding, for every state.
    super.onCallStateChanged(state, number);
  }
}
