/*
 * Ad listener that logs ad closed, failed-to-load with its error code, and loaded events at
 * warning level under its own class name. It changes no controller state.
 */
package com.torletro.layout;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

final class VideoPlayerController$52 extends AdListener
{
	final VideoPlayerController controller;

	VideoPlayerController$52(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void onAdClosed()
	{
		Log.w(getClass().getSimpleName(), "onAdClosed: ");
	}

	public final void onAdFailedToLoad(int errorCode)
	{
		Log.w(getClass().getSimpleName(), "onAdFailedToLoad: " + errorCode);
	}

	public final void onAdLoaded()
	{
		Log.w(getClass().getSimpleName(), "onAdLoaded: ");
	}
}
