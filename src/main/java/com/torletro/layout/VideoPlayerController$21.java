/*
 * Turns touches on the video area into seek gestures, volume gestures or taps. ACTION_DOWN records
 * anchors and resets the gesture state. ACTION_MOVE classifies motion relative to the anchor and,
 * after three consistent moves, locks into seeking or volume mode. ACTION_UP finishes the gesture,
 * resumes or stops playback after a seek, and treats a touch with no gesture as a tap. All events
 * are consumed.
 */
package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$21
	implements View.OnTouchListener
{
	final VideoPlayerController controller;

	VideoPlayerController$21(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent)
	{
		switch (motionevent.getAction())
		{
		case 0:
		{
			// Anchors for this touch: moves are measured from seekAnchor (x) and volumeAnchor (y).
			controller.lastSeekTime = System.currentTimeMillis();
			controller.seekAnchor = motionevent.getX();
			controller.volumeAnchor = motionevent.getY();
			controller.gestureSeeking = false;
			controller.gestureVolume = false;
			controller.horizontalGestureCount = 0;
			controller.verticalGestureCount = 0;
			controller.seekDone = false;
			controller.postControlsRefresh();
			controller.pendingPlay = false;
		}
			break;
		case 1:
		{
			if (!controller.streamingUrl)
			{
				boolean flag = false;
				if (controller.getCurState() == PlayerState.PLAYBACK_COMPLETED)
					flag = true;
				if (flag)
					controller.togglePlayPause(true);
				// After a seek gesture on a paused video, visible controls are hidden; otherwise
				// seekHideRunnable is posted after 200 ms, unless the player is locked.
				if (controller.getCurState() == PlayerState.PAUSED && controller.gestureSeeking)
				{
					if (controller.isControlBarShowUp())
						controller.setControlsVisible(false);
					else if (!controller.locked)
						controller.mHandler.postDelayed(controller.seekHideRunnable, 200L);

					if (((ImageButton)controller.playerUiView.findViewById(R.id.ImageButtonPause)).getVisibility() == View.VISIBLE && !flag)
					{
						// Playback resumes unless the seek ended at the full duration, in which
						// case seekToStopVideo runs.
						if (controller.seekBasePosition != controller.getDuration())
						{
							controller.pendingPlay = true;
							controller.playPauseVideo(false);
						} else
						{
							controller.seekToStopVideo();
						}
					}
				}
			}
			controller.seekDone = true;
			if (controller.gestureVolume)
			{
				if (controller.isControlBarShowUp())
					controller.setControlsVisible(false);
				else if (!controller.locked)
					controller.mHandler.postDelayed(controller.volumeHideRunnable, 200L);
			}
			// A touch with no gesture is a tap: when locked it shows the unlock prompt, otherwise
			// it takes the banner ad path or toggles the controls.
			if (!controller.gestureSeeking && !controller.gestureVolume)
			{
				if (controller.locked)
				{
					((TextView)controller.findViewById(R.id.textview_lock)).setText(R.string.Tap_to_unlock);
					((ImageView)controller.findViewById(R.id.img_lock)).setImageDrawable(controller.getResources().getDrawable(R.drawable.state_controller_unlock));
					((LinearLayout)controller.findViewById(R.id.btn_unlock)).setClickable(true);
					controller.scheduleLockHide();
					controller.mHandler.post(controller.lockShowRunnable);
				} else if (controller.canShowBannerAd())
				{
					controller.showControlsOrAd();
				}else
				{
					controller.toggleControls();
				}
			}
			controller.gestureSeeking = false;
			controller.gestureVolume = false;
			controller.changePlayBtnStatus = true;
			controller.gestureSeekMode = 0;
			controller.invalidatePlayerUi();
		} break;

		case 2:
			controller.volumeTouchPos = motionevent.getY();
			controller.seekTouchPos = motionevent.getX();
			float f = Math.abs(controller.seekTouchPos - controller.seekAnchor);
			float f1 = Math.abs(controller.volumeTouchPos - controller.volumeAnchor);
			// f2 is the vertical-to-horizontal ratio, or -1 when there is no horizontal movement;
			// e.g. a move from (100,200) to (160,210) gives f=60, f1=10 and f2≈0.17, which counts
			// as horizontal.
			float f2 = -1F;
			if (f > 0.0F)
				f2 = f1 / f;
			// Horizontal moves (ratio in (0,0.5], or pure horizontal beyond 10 px) raise
			// horizontalGestureCount until it reaches 3. The next move then starts seeking unless
			// volume mode is active or the URL is streaming, and seeking continues on every later
			// move.
			if (!(f2 <= 0.5F && f2 > 0.0F || f1 == 0.0F && f > 10F) || controller.horizontalGestureCount >= 3 || controller.gestureSeeking)
				if ((controller.horizontalGestureCount != 3 || controller.gestureVolume) && !controller.gestureSeeking || controller.streamingUrl)
				{
					// Vertical moves (ratio of at least 2, or pure vertical beyond 10 px) raise
					// verticalGestureCount the same way. At 3, and when not seeking, volume mode
					// starts and stays for the rest of the touch.
					if ((f2 >= 2.0F || f == 0.0F && f1 > 10F) && controller.verticalGestureCount < 3 && !controller.gestureVolume)
						controller.verticalGestureCount = 1 + controller.verticalGestureCount;
					else if (controller.verticalGestureCount == 3 && !controller.gestureSeeking || controller.gestureVolume)
					{
						controller.gestureVolume = true;
						controller.horizontalGestureCount = 0;
						controller.verticalGestureCount = 0;
						controller.handleVolumeGesture();
					}
				} else
				{
					controller.gestureSeeking = true;
					controller.horizontalGestureCount = 0;
					controller.verticalGestureCount = 0;
					controller.handleSeekGesture();
				}
			else
				controller.horizontalGestureCount = 1 + controller.horizontalGestureCount;
			break;
		}
		return true;
	}
}
