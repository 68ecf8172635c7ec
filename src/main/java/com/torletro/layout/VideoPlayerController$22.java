/*
 * Ad callback for the Facebook native ad request. A loaded ad is stored on the controller; a
 * failure clears it and falls back to requesting an AdMob native ad for video playback.
 */
package com.torletro.layout;

import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.util.AdCallback;
import com.torletro.util.AdMobNativeAdManager;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.ApplicationPreferences;

final class VideoPlayerController$22
	implements AdCallback
{
	final VideoPlayerController controller;

	VideoPlayerController$22(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	/**
	 * Closing the ad triggers nothing.
	 */
	@Override
	public final void onAdClosed()
	{
	}

	@Override
	public final void onAdFailed()
	{
		this.controller.facebookNativeAd = null;
		
		ApplicationPreferences prefs = ApplicationPreferences.getInstance(App.getAppContext());
		// The callback is set on the shared manager before requestAd, so the fallback result
		// reaches the controller's googleAdCallback.
		AdMobNativeAdManager.getInstance().callback = this.controller.googleAdCallback;
		String googlePlayerId = prefs.getNativeAdId(AdProvider.Google, AdFormat.VIDEO_PLAYBACK);
		Log.d(VideoPlayerController.TAG3,"onFBNeedReload()!!"+googlePlayerId);
		AdMobNativeAdManager.getInstance().requestAd(this.controller, googlePlayerId);
	}

	@Override
	public final void onAdLoaded(com.facebook.ads.l facebookNativeAd)
	{
		Log.d(VideoPlayerController.TAG3,"onFBAdLoaded()!!");
		this.controller.facebookNativeAd = facebookNativeAd;
	}	


}
