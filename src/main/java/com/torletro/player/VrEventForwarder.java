/*
 * Turns VR video view events into messages on the VrVideoPlayer's handler, whose handleMessage
 * then calls the MediaPlayer-style listeners. Load success, load error, completion and the first
 * frame after a seek become the prepared, error, completion and seek-complete messages.
 */
package com.torletro.player;

import android.util.Log;

import com.google.vr.ndk.base.AndroidCompat;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;

final class VrEventForwarder extends VrVideoEventListener {
    
    /**
     * The player receiving the events.
     */
    final VrVideoPlayer player;

    VrEventForwarder(VrVideoPlayer player) {
        super();
        this.player = player;
    }

    @Override
    public final void onLoadSuccess() {
        Log.i(VrVideoPlayer.logTag, "onLoadSuccess() mVrView: " + (player.vrView == null ? "null" : player.vrView.hashCode()));
        // A load that finishes after release, when vrView is null, is dropped. Otherwise VR mode
        // is turned on when there is an activity, the prepared message is posted, and the video is
        // paused until start().
        if (player.vrView != null)
        {
            if (player.activity != null)
            {
                AndroidCompat.setVrModeEnabled(player.activity, true);
            }
            player.handler.sendEmptyMessage(VrVideoPlayer.MEDIA_PREPARED);
            player.vrView.pauseVideo();
        }
    }

    @Override
    public final void onLoadError(String errorMessage) {
        Log.d(VrVideoPlayer.logTag, "onLoadError() " + errorMessage);
        // The error is sent with arg1 and arg2 both 0, and handleMessage then calls onCompletion
        // unless onError returns true.
        player.handler.sendMessage(player.handler.obtainMessage(VrVideoPlayer.MEDIA_ERROR, 0, 0));
    }

    @Override
    public final void onCompletion() {
        player.handler.sendEmptyMessage(VrVideoPlayer.MEDIA_PLAYBACK_COMPLETE);
    }

    @Override
    public final void onNewFrame() {
        // A new frame after seekTo counts as seek completion, and clearing the flag keeps later
        // frames from reporting it again.
        if (player.seekPending)
        {
            player.handler.sendEmptyMessage(VrVideoPlayer.MEDIA_SEEK_COMPLETE);
            player.seekPending = false;
        }
    }
}
