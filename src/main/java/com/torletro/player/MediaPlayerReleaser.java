package com.torletro.player;

import android.util.Log;

import com.torletro.media.CLMediaPlayerWrapper;

/**
 * Releases one media player instance, logging its hash so begin and end lines can be paired.
 */
final class MediaPlayerReleaser implements Runnable {

	/**
	 * The media player to release.
	 */
	private CLMediaPlayerWrapper mediaPlayer;

	final VideoPlayer player;
	
	/**
	 * Constructs a new MediaPlayerReleaser.
	 * 
	 * @param mediaPlayer
	 *            the media player to release
	 */
	public MediaPlayerReleaser(VideoPlayer player, CLMediaPlayerWrapper mediaPlayer) {
		this.player = player;
		this.mediaPlayer = mediaPlayer;
	}

	/**
	 * Runs this task.
	 */
	public final void run() {
		// Clearing the field after release makes a second run a no-op.
		if (mediaPlayer != null) {
		    final int playerHash = mediaPlayer.hashCode();
			player.debugPlayback("releaseMediaPlayer begin");
			Log.v("VideoPlayer", "releaseMediaPlayer [" + playerHash + "] release begin");
			mediaPlayer.release();
			Log.v("VideoPlayer", "releaseMediaPlayer [" + playerHash + "] release done");
			player.debugPlayback("releaseMediaPlayer done ========================");
			mediaPlayer = null;
		}
	}
}
