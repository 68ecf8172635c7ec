/*
 * Preloads an ad shortly before one is due. In banner ad mode, once the time since playback start
 * passes triggerAdDuration minus adHideDelay, it loads an interstitial ad, or a native ad when
 * nativeAdAtEnd is set.
 */
package com.torletro.layout;

import android.util.Log;

final class VideoPlayerController$31 implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$31(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		// A playbackStartTime of 0 blocks the preload. With a trigger of 60000 ms and a delay of
		// 5000 ms, preloading starts after 55000 ms.
		if (this.controller.bannerAdMode && System.currentTimeMillis() - this.controller.playbackStartTime > this.controller.triggerAdDuration - this.controller.adHideDelay && this.controller.playbackStartTime != 0L)
		{
			// A load starts only if no ad of the chosen kind is held already.
			if (!this.controller.nativeAdAtEnd && this.controller.interstitialAd == null)
			{
				Log.d(VideoPlayerController.TAG3, "near the point of trigger interstitial ad, preload advertisment");
				this.controller.loadInterstitialAd();
			}
			else if (this.controller.nativeAdAtEnd && this.controller.facebookNativeAd == null && this.controller.nativeContentAd == null && this.controller.nativeAppInstallAd == null)
			{
				this.controller.loadNativeAd();
			}
		}
	}
}
