/*
 * Runnable that redraws the player UI through invalidatePlayerUi; it is posted to the UI thread.
 */
package com.torletro.layout;

final class VideoPlayerController$25$1
	implements Runnable
{
	final VideoPlayerController$25 owner;

	VideoPlayerController$25$1(VideoPlayerController$25 paramOwner)
	{
		this.owner = paramOwner;
	}

	@Override
	public final void run() 
	{
		owner.controller.invalidatePlayerUi();
	}
}
