/*
 * Dialog button handler that dismisses the dialog and then closes the player on the video
 * controller, reached through the enclosing task.
 */
package com.torletro.layout;

import android.content.DialogInterface;

final class VideoPlayerController$56$1 implements DialogInterface.OnClickListener
{
    final VideoPlayerController$56 outer;

    VideoPlayerController$56$1(VideoPlayerController$56 videoplayercontroller56)
    {
        outer = videoplayercontroller56;
    }

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        outer.controller.closePlayer();
    }
}
