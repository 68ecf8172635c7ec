/*
 * Turns media notification commands broadcast with the music service command action into calls on
 * the panel's JS player controller. The integer NOTIFICATION_COMMAND extra picks the action: 4
 * stops, 3 goes to next, 1 to previous and 2 toggles play/pause; any other value, including a
 * missing extra read as -1, is only logged.
 */
package com.torletro.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torletro.huf4android.HufHost;
import com.torletro.player.MediaNotification;

public class MusicCommandReceiver extends BroadcastReceiver
{
    private final String LOG_TAG = MusicCommandReceiver.class.getSimpleName();

    final MusicControlPanel panel;

    public MusicCommandReceiver(MusicControlPanel panel)
    {
        super();
        this.panel = panel;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null && "com.android.music.musicservicecommand".equals(intent.getAction()))
        {
            int command = intent.getIntExtra("NOTIFICATION_COMMAND", -1);
            // Stop repeats the panel's stopPlayback sequence: detach the album-art long press,
            // hide the bar, stop JS playback and reset the notification to not playing.
            if (command == 4)
            {
                panel.setAlbumArtLongClickListener(null);
                panel.setControlBarVisible(false);

                HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.stop", null);
                MediaNotification.reset(panel.host);
                MediaNotification.updateNotification(panel.host, false);
            }
            else if (command == 3)
            {   
                // Unlike the panel's buttons, next and previous here go straight to JS without
                // notifying panel.listener.
                HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onNextButtonClick", null);
            }
            else if (command == 1)
            {   
                HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onPreviousButtonClick", null);
            }
            else if (command == 2)
            {   
                HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
                // Uses the opposite of the play state known before JS handles the toggle.
                MediaNotification.updateNotification(panel.host, !panel.playState.equals("Playing"));
            }
            else
            {
                Log.i(LOG_TAG, "Command = " + command + " not for music notification");
            }
        }
    }
}
