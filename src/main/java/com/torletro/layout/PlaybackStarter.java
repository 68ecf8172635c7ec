/*
 * Runnable that starts one media item on the controller. It records the title and path, sets the
 * file-name label, sends a pause broadcast and queues an OpenVideoTask on the UI thread for the
 * player. It then shows or hides the cast icon based on the file extension and hides the controls.
 * When the controller has no player, only the title and path are recorded.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.player.OpenVideoTask;
import com.torletro.player.VideoPlayer;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;

final class PlaybackStarter implements Runnable {
    final VideoPlayerController controller;
    private String title;
    private String filePath;
    private String subtitle;
    private int trackIndex;
    private String label;
    private String description;

    PlaybackStarter(VideoPlayerController vpc, String title, String filePath, String subtitle, int trackIndex, String label, String description) {
        this.controller = vpc;
        this.title = title;
        this.filePath = filePath;
        this.subtitle = subtitle;
        this.trackIndex = trackIndex;
        this.label = label;
        this.description = description;
    }

    @Override
    public final void run() {
        this.controller.setOnActivityResultListener(null);
        this.controller.currentTitle = this.title;
        this.controller.mediaPath = this.filePath;
        if (this.controller.player != null) {
            // Phone state is listened to only when that permission is already held; no request is
            // made here.
            if (PermissionHelper.hasPermission(PermissionType.PHONE_STATE, this.controller)) {
                this.controller.listenPhoneState();
            }
            this.controller.fileNameText.setText(this.controller.resolveTitle(this.title, this.filePath, this.subtitle, this.label));
            this.controller.sendPauseBroadcast();
            VideoPlayer videoPlayer = this.controller.player;
            // The open task is queued through the player's own controller reference rather than
            // run inline.
            videoPlayer.controller.runOnUiThread(new OpenVideoTask(videoPlayer, this.title, this.trackIndex, this.filePath, this.description));
            // The cast icon is shown for paths ending in .mp4 (any case) when casting is
            // supported, and hidden for other extensions. For an .mp4 without cast support it is
            // left as it is.
            if (this.controller.castIcon != null && this.controller.castSupported && this.controller.mediaPath.toLowerCase().endsWith(".mp4")) {
                this.controller.castIcon.setVisibility(View.VISIBLE);
            } else if (this.controller.castIcon == null || this.controller.mediaPath.toLowerCase().endsWith(".mp4")) {
            } else {
                this.controller.castIcon.setVisibility(View.GONE);
            }
            this.controller.hideControlsWithAd();
        }
    }
}
