/*
 * Listens for music service command broadcasts and pauses the audio player when the "command"
 * extra is "pause".
 */
package com.torletro.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class MusicCommandReceiver extends BroadcastReceiver {
  final AudioPlayer service;

  private int suppressCount = 0;

  // Constructor of <code>MusicCommandReceiver</code>
  public MusicCommandReceiver(AudioPlayer service) {
    super();
    this.service = service;
    suppressCount = 0;
  }

  public final void suppressNext() {
    suppressCount ++;
  }

  @Override
public final void onReceive(Context context, Intent intent) {
    Log.d(AudioPlayer.TAG, "onReceive(com.android.music.musicservicecommand) command  = " + intent.getStringExtra("command"));
    // Suppressed broadcasts are consumed first, whatever their command. For example, after two
    // suppressNext calls the next two broadcasts are ignored, even pauses.
    if (suppressCount > 0) {
        suppressCount --;
    } else if (intent.getStringExtra("command") != null &&
               intent.getStringExtra("command").equals("pause")) {
      service.pause();
    }
  }
}
