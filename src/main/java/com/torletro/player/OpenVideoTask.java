/*
 * Starts opening a video when run. If the player has a CommandThread, which it creates only for
 * the ANDROID_PLAYER engine, the request is queued as an OPEN_VIDEO command. Every argument
 * travels as a string, so a seek of 90000 ms becomes "90000". Otherwise openVideo runs directly.
 * Any throwable is logged and not rethrown, so the thread that runs the task keeps going.
 */
package com.torletro.player;

import android.util.Log;

public final class OpenVideoTask implements Runnable {
    final VideoPlayer owner;
    final String videoPath;
    // ms
    final int seekMSec;
    final String filePath;
    final String dataHeader;

    public OpenVideoTask(final VideoPlayer owner, final String videoPath, final int seekMSec, final String filePath, final String dataHeader) {
        this.owner = owner;
        this.videoPath = videoPath;
        this.seekMSec = seekMSec;
        this.filePath = filePath;
        this.dataHeader = dataHeader;
    }

    @Override
    public final void run() {
        owner.logDebug("openVideo: videoPath:[" + videoPath + "] filePath:[" + "] seekMSec:[" + seekMSec + "]");

        // Use CommandThread
        try {
            // Without a CommandThread the file opens on the calling thread.
            if (owner.engineThread == null)
                owner.openVideo(videoPath, filePath, seekMSec, dataHeader);
            else
                owner.engineThread.enqueue(CommandType.OPEN_VIDEO, new String[]{videoPath, filePath, String.valueOf(seekMSec), dataHeader});
        } catch (Throwable th) {
            Log.e("VideoPlayer", "openVideo error ", th);
        }
    }
}
