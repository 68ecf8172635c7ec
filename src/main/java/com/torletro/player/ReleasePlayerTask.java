/*
 * Releases one engine player and logs before and after with its hash code, so the two log lines
 * can be matched. The reference is dropped afterwards, so running the task again, or with a null
 * player, does nothing; the wrapper's mediaPlayer field is untouched.
 */
package com.torletro.player;

import android.util.Log;

import com.torletro.media.CLMediaPlayerWrapper;

final class ReleasePlayerTask implements Runnable {
    final AudioPlayerWrapper owner;
    private CLMediaPlayerWrapper player;

    public ReleasePlayerTask(AudioPlayerWrapper audioPlayerWrapper, CLMediaPlayerWrapper player) {
        this.owner = audioPlayerWrapper;
        this.player = player;
    }

    public final void run() {
        if (this.player != null) {
            int key = this.player.hashCode();
            this.owner.logEvent("releaseMediaPlayer begin");
            Log.v("DoraemonAudioPlayerWrapper", "releaseMediaPlayer [" + key + "] release begin");
            this.player.release();
            Log.v("DoraemonAudioPlayerWrapper", "releaseMediaPlayer [" + key + "] release done");
            this.owner.logEvent("releaseMediaPlayer done ========================");
            this.player = null;
        }
    }
}
