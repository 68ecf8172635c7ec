package com.torletro.player;

/**
 * While debugLog is on, posts a refresh of the debug views every 100 ms.
 */
public final class StatusPoster extends Thread {

	/**
	 * The media player.
	 */
	final VideoPlayer player;

	/**
	 * Constructs a new player status poster.
	 * 
	 * @param player
	 *            the video player
	 */
	public StatusPoster(VideoPlayer player) {
		super();
		this.player = player;
	}

	/**
	 * Runs this thread.
	 */
	@Override
	public final void run() {
		// Without both views nothing would be shown, so the thread ends at once.
		if (player.cloudCallback.infoView == null ||
					player.cloudCallback.listView == null)
			return;
		while (player.debugLog) {
			try {
				sleep(100);
			} catch (InterruptedException e) {
				// Ignored
			}
			player.handler.post(new DebugInfoUpdater(this));
		}
	}
}
