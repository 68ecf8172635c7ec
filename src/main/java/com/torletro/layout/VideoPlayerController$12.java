/*
 * Receives native ad load results and stores each loaded ad on the controller. The ad dialog
 * runnable later reads nativeContentAd and nativeAppInstallAd from there when it builds its
 * dialog.
 */
package com.torletro.layout;

import android.util.Log;

import com.torletro.util.AdLoadListener;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

final class VideoPlayerController$12
	implements AdLoadListener
{
	final VideoPlayerController controller;

	VideoPlayerController$12(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	@Override
	public final void onAppInstallAdLoaded(NativeAppInstallAd install) 
	{
		Log.d(VideoPlayerController.TAG3, "onGoogleAppInstallAdLoaded()!!");
		this.controller.nativeAppInstallAd = install;
	}

	@Override
	public final void onContentAdLoaded(NativeContentAd nativeAd) 
	{
		Log.d(VideoPlayerController.TAG3, "onGoogleContentAdLoaded()!!");
		this.controller.nativeContentAd = nativeAd;
	}

	@Override
	public final void onAdFailed() 
	{
		// A failed load is only logged: the stored ads stay as they were and no new request is
		// made here.
		Log.d(VideoPlayerController.TAG3, "onGoogleNeedReload()!!");
	}
}
