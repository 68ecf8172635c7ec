/*
 * Visibility listener that reapplies the controller's immersive mode whenever the watched view is
 * shown or hidden. This happens only on API level 16 and above; on older systems both callbacks do
 * nothing.
 */
package com.torletro.layout;

import android.os.Build;

import com.torletro.widget.VisibilityListener;

final class VideoPlayerController$38 implements VisibilityListener
{
	final VideoPlayerController controller;

	VideoPlayerController$38(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void onHide()
	{
		if (Build.VERSION.SDK_INT >= 16) {
			this.controller.applyImmersiveMode();
		}
	}

	public final void onShow()
	{
		if (Build.VERSION.SDK_INT >= 16) {
			controller.applyImmersiveMode();
		}
	}
}
