/*
 * Runs a remote-playback screen with a source panel, a target panel, transport buttons, a seek bar
 * and two arrow images. User actions go to JavaScript functions under
 * "huf.VideoPlayerDMRController" through HufHost.callJSFunction. The script side sends state back
 * through the @JavascriptInterface methods, which store it in fields and post view changes to the
 * UI thread. activate builds the two BitmapLoader panels from the stored module type and replays
 * the stored titles, image, duration and toggle states. deactivate recycles the panels, and the
 * configuration-change hooks detach and reattach their containers.
 */
package com.torletro.layout;

import android.content.res.Configuration;
import android.graphics.drawable.ClipDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.browser.AbstractBrowserPage;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.widget.TextStyle;

public class PlayerDmrController extends AbstractBrowserPage {

	static final String TAG6 = PlayerDmrController.class.getSimpleName();

	/**
	 * Both panels exist only between a successful activate and deactivate; the callbacks below
	 * treat null as "page not showing".
	 */
	BitmapLoader playFromPanel = null;
	BitmapLoader playToPanel = null;

	Boolean randomOn = false;
	Boolean repeatOn = false;
	private Boolean isPlaying = false;
	/**
	 * Starts at 1, so previous and next stay disabled until the script reports a longer list and
	 * then calls setNextPrevious.
	 */
	int playListCount = 1;
	String duration = null;
	String playFromTitle = null;
	String playToTitle = null;
	/**
	 * Holds one of the ModuleType constants chosen by setCurrentModule; activate and refreshUI
	 * read it to pick drawables and arrays.
	 */
	int moduleType = 0;
	long startTimeNanos = System.nanoTime();
	int initialModuleCode = 3;
	String currentImage = null;
	
	
	private TextStyle topBarSpec = null;

	public PlayerDmrController(HufHost host) {
		super(host, PageType.VideoPlayerDMR);
	}
	
	@Override
	public void preConfigChanged() {
		super.preConfigChanged();
		
		// Checking both panels means the layouts are only cleared when activate has built the
		// panels.
		if (playFromPanel != null && playToPanel != null) {
			((ViewGroup)getRootView().findViewById(R.id.playFromLayout)).removeAllViews();
			((ViewGroup)getRootView().findViewById(R.id.playToLayout)).removeAllViews();
		}
	}
	
	@Override
	public void activate() {
		super.activate();
		final View rootView = getRootView();
		// With no root view the panels are never created, so later refreshUI calls draw nothing
		// until the next activate.
		if (rootView == null) {
			return;
		}
		Log.i(TAG6, "initLayout");
		
		playFromPanel = new BitmapLoader(
			mHufHost,
			this,
			R.id.playFromObjects,
			R.id.playFromImageView);
		
		playToPanel = new BitmapLoader(
			mHufHost,
			this,
			R.id.playToObjects,
			R.id.playToImageView);
		
		// Picks the source panel's drawable and clip array by module: VIDEO and MUSIC have their
		// own, and any other value uses the photo set.
		int rotation = 0;
		int clip = 0;
		if (this.moduleType == ModuleType.VIDEO) {
			rotation = R.drawable.video;
			clip = R.array.videoPlayToDMR_playfrom_revise;
		} else if (this.moduleType == ModuleType.MUSIC) {
			rotation = R.drawable.music;
			clip = R.array.musicPlayToDMR_playfrom_revise;
		} else {
			rotation = R.drawable.photo;
			clip = R.array.photoPlayToDMR_playfrom_revise;
		}
		playFromPanel.rotation = rotation;
		playFromPanel.setClipRect(
			mHufHost.getResources().getIntArray(clip));
		
		// The target panel always gets the device drawable and the video play-to clip array,
		// whatever the module.
		playToPanel.rotation = R.drawable.device;
		playToPanel.setClipRect(
			mHufHost.getResources().getIntArray(R.array.videoPlayToDMR_playto_revise));
		
		// Replays state stored before activation; after deactivate currentImage is null, so this
		// shows the module's default picture.
		refreshUI(currentImage);
		updateDurationText();
		setNextPrevious();
		setRepeatRandom();
		updatePlayTitles();
		
		initModule();

		// toggle repeat
		View imageButtonRepeat = rootView.findViewById(R.id.ImageButtonRepeat);
		imageButtonRepeat.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				// Flips the local flag and the button's selected look at once, then tells the
				// script; the script can later overwrite the flag through setIsRepeatPressed.
				if (repeatOn) {
					repeatOn = false;
					v.setSelected(false);
				} else {
					repeatOn = true;
					v.setSelected(true);
				}
				
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.repeatPressed", null);
			}
		});

		View imageButtonPrevious = rootView.findViewById(R.id.ImageButtonPrevious);
		imageButtonPrevious.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View view) {
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.previousPressed", null);
			}
		});

		View imageButtonNext = rootView.findViewById(R.id.ImageButtonNext);
		imageButtonNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.nextPressed", null);
			}
		});

		// toggle random
		View imageButtonRandom = rootView.findViewById(R.id.ImageButtonRandom);
		imageButtonRandom.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(final View v) {
				if (randomOn) {
					randomOn = false;
					v.setSelected(false);
				} else {
					randomOn = true;
					v.setSelected(true);
				}
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.randomPressed", null);
			}
		});
		
		//toggle button of play and pause
		View ImageButtonPlay = rootView.findViewById(R.id.ImageButtonPlay);
		// Play and pause are separate buttons, and togglePlayPause decides which one is visible.
		ImageButtonPlay.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.playClicked", null);
			}
		});
		
		View ImageButtonPause = rootView.findViewById(R.id.ImageButtonPause);
		ImageButtonPause.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.pauseClicked", null);			
			}
		});

// toggle the play/pause button
		togglePlayPause(isPlaying);

		SeekBar bar = (SeekBar) rootView.findViewById(R.id.seekBarTime);
		// A range of 0 to 100 matches the scaling in setPosition and onProgressChanged.
		bar.setMax(100);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				// setProgress from setPosition reports fromUser as false, so only drags are sent
				// back and script updates do not echo. Example: progress 37 sends "0.37".
				if (fromUser) {
					final double seekValue = progress / 100.0;
					final String[] argsArray = { String.valueOf(seekValue) };
					Log.v(TAG6, "dseek = " + seekValue);
					HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.updateSeek", argsArray);
				}
			}

			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});

		// Only video and music show the seek bar; for photos the whole row is GONE.
		if (this.moduleType == ModuleType.VIDEO || this.moduleType == ModuleType.MUSIC) {
			rootView.findViewById(R.id.linearLayoutSeekBar).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.linearLayoutSeekBar).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void postConfigChanged() {
		super.postConfigChanged();
		// Clearing the layouts first means each holds only the panel container that is added back.
		if (playFromPanel != null && playToPanel != null) {
			((ViewGroup)getRootView().findViewById(R.id.playFromLayout)).removeAllViews();
			((ViewGroup)getRootView().findViewById(R.id.playToLayout)).removeAllViews();
			((ViewGroup)getRootView().findViewById(R.id.playFromLayout)).addView(playFromPanel.container);
			((ViewGroup)getRootView().findViewById(R.id.playToLayout)).addView(playToPanel.container);
		}
	}

	@Override
	public void deactivate() {

		super.deactivate();
		// Clearing the image path makes the next activation fall back to the default picture.
		currentImage = null;
		if (playFromPanel != null) {
			playFromPanel.recycle2();
			playFromPanel = null;
		}
		if (playToPanel != null) {
			playToPanel.recycle2();
			playToPanel = null;
		}
		
	}
	
	// used for enabling and disabling next/previous buttons
	@JavascriptInterface
	public void setPlayList(final int videoListCount)
	{
		playListCount = videoListCount;
	}
	@JavascriptInterface
	public void setVolume(final String vol) {
	}
	@JavascriptInterface
	public void setPlayFromTitle(final String title) {
		this.playFromTitle = title;
		updatePlayTitles();
	}

	@JavascriptInterface
	public void setPlayToTitle(final String title) {
		this.playToTitle = title;
		updatePlayTitles();
	}
	
	private void updatePlayTitles() {
		// Script calls arrive off the UI thread, so all view work is posted; titles stay in fields
		// and are shown on the next activate if no root view exists yet.
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			public final void run() {
				View rootView = getRootView();
				if (rootView == null) {
					return;
				}
				final TextView textViewPlayFromDevice = (TextView) rootView.findViewById(R.id.textViewPlayFromDevice);
				textViewPlayFromDevice.setText(playFromTitle);
				final TextView textViewPlayToDevice = (TextView) rootView.findViewById(R.id.textViewPlayToDevice);
				textViewPlayToDevice.setText(playToTitle);
			}
		});
	}

	@JavascriptInterface
	public void refreshUI(final String imagePath) {
		// show the image
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			public final void run() {
				// A null or empty path falls back to the module's default picture. The panels are
				// created in activate(), so nothing is drawn while the page is inactive.
				if (playFromPanel == null || playToPanel == null) {
					return;
				}
				// Both panels always show the same picture. A non-empty path is kept in
				// currentImage for re-display in activate.
				if (imagePath != null && !"".equals(imagePath)) {
					currentImage = imagePath;
					
					playFromPanel.loadFromPath(imagePath);
					playToPanel.loadFromPath(imagePath);
				} else {
					currentImage = null;
					int resourceId = 0;
					if (moduleType == ModuleType.VIDEO) {
						resourceId = R.drawable.play_to_def_video;
					} else if (moduleType == ModuleType.MUSIC) {
						resourceId = R.drawable.play_to_def_music;
					} else { // ModuleType.PHOTO:
						resourceId = R.drawable.play_to_def_photo;
					}
					
					playFromPanel.loadResource(resourceId);
					playToPanel.loadResource(resourceId);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void togglePlayPause(final boolean isplay) {
		Log.i(TAG6, "togglePlayPause: isplay: " + isplay);
		// The flag is stored before posting, so onMediaKeyPlayPause sees the new value at once.
		isPlaying = isplay;
		mHufHost.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// A true argument makes the play button visible and hides pause; false does the
				// reverse. Exactly one of the two is visible afterwards.
				if (isplay) {
					getRootView().findViewById(R.id.ImageButtonPlay).setVisibility(View.VISIBLE);
					getRootView().findViewById(R.id.ImageButtonPause).setVisibility(View.GONE);
				} else {
					getRootView().findViewById(R.id.ImageButtonPlay).setVisibility(View.GONE);
					getRootView().findViewById(R.id.ImageButtonPause).setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void setCurrent(final String current) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				final TextView textViewCurrent = (TextView)getRootView().findViewById(R.id.textViewCurrent);
				textViewCurrent.setText(current);
			}
		});
	}

	@JavascriptInterface
	public void setDuration(final String duration) {
		// Stored so activate can show the duration again after the page is rebuilt.
		this.duration = duration;
		updateDurationText();
	}
	
	private final void updateDurationText() {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				View rootView = getRootView();
				if (rootView == null) {
					return;
				}
				final TextView textViewDuration = (TextView)rootView.findViewById(R.id.textViewDuration);
				textViewDuration.setText(duration);
			}
		});
	}
	
	@JavascriptInterface
	public void setPosition(final float progress) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				final View rootView = getRootView();
				if (rootView == null) {
					return;
				}
				final SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.seekBarTime);
				// Maps a 0.0 to 1.0 fraction onto the 0 to 100 bar. Example: 0.456 gives 45.6,
				// floored to 45.
				seekBar.setProgress((int)Math.floor(progress * 100.0f));
			}
		});
	}

	@JavascriptInterface
	public void setNextPrevious() {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				Log.v(TAG6, "setNextPrevious");
				// Both buttons are enabled only when the list has two or more items, using the
				// count stored by setPlayList.
				if (playListCount > 1) {
					getRootView().findViewById(R.id.ImageButtonPrevious).setEnabled(true);
					getRootView().findViewById(R.id.ImageButtonNext).setEnabled(true);
				} else {
					getRootView().findViewById(R.id.ImageButtonPrevious).setEnabled(false);
					getRootView().findViewById(R.id.ImageButtonNext).setEnabled(false);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void setRepeatRandom() {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				final View rootView = getRootView();
				if (rootView == null) {
					return;
				}
				// Each button is looked up and null-checked separately, so a layout without one of
				// them still updates the other.
				final View imageButtonRepeat = rootView.findViewById(R.id.ImageButtonRepeat);
				if (imageButtonRepeat != null) {
					imageButtonRepeat.setSelected(repeatOn);
				}
				final View imageButtonRandom = rootView.findViewById(R.id.ImageButtonRandom);
				if (imageButtonRandom != null) {
					imageButtonRandom.setSelected(randomOn);
				}
			}
		});
	}

	@JavascriptInterface
	public void setIsRepeatPressed(final boolean isRepeat) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				// The flag is set before the root view check, so the value is kept even when no
				// view is showing and is applied by setRepeatRandom on activation.
				repeatOn = isRepeat;
				final View rootView = getRootView();
				if (rootView == null) {
					return;
				}
				final View imageButtonRepeat = rootView.findViewById(R.id.ImageButtonRepeat);
				if (imageButtonRepeat != null) {
					imageButtonRepeat.setSelected(isRepeat);
				}
			}
		});
	}

	@JavascriptInterface
	public void setIsRandomPressed(final boolean isRandom) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				// As with repeat, the flag survives a missing root view.
				randomOn = isRandom;
				final View rootView = getRootView();
				if (rootView == null) {
					return;
				}
				final View imageButtonRandom = rootView.findViewById(R.id.ImageButtonRandom);
				if (imageButtonRandom != null) {
					imageButtonRandom.setSelected(isRandom);
				}
			}
		});
	}

	// Advances the clip level of both arrow images, wrapping back to zero
	@JavascriptInterface
	public void drawArrow() {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				final ClipDrawable d1 = (ClipDrawable) ((ImageView) getRootView().findViewById(R.id.ArrowVImageView)).getDrawable();
				// Each call adds 2000, and a level above 10000 resets to 0. Example: 10000 becomes
				// 12000 and is reset, giving the cycle 0, 2000, ..., 10000, 0.
				d1.setLevel(d1.getLevel() + 2000);
				// The check reads the level back after setting it, so it tests the new value.
				if (d1.getLevel() > 10000) {
					d1.setLevel(0);
				}
				final ClipDrawable d2 = (ClipDrawable) ((ImageView) getRootView().findViewById(R.id.ArrowHImageView)).getDrawable();
				d2.setLevel(d2.getLevel() + 2000);
				if (d2.getLevel() > 10000) {
					d2.setLevel(0);
				}
			}
		});
	}

	// Hides both arrow images
	@JavascriptInterface
	public void hideArrowAnimation() {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.GONE);
				getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.GONE);
			}
		});
	}

	// Shows the arrow image that matches the current orientation
	@JavascriptInterface
	public void showArrowAnimation() {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				// Only one arrow is shown: the horizontal one in landscape, the vertical one in
				// portrait. Any other orientation leaves both as they were.
				if (mHufHost.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.VISIBLE);
					getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.GONE);
				} else if (mHufHost.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.GONE);
					getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@JavascriptInterface
	public void setCurrentModule(final String module) {
		Log.i(TAG6, "setCurrentModule: " + module);
		// Only "video" and "music" are matched; every other string selects PHOTO. The value takes
		// effect at the next activate or refreshUI.
		if (module.equals("video")) {
			this.moduleType = ModuleType.VIDEO;
		} else if (module.equals("music")) {
			this.moduleType = ModuleType.MUSIC;
		} else {
			this.moduleType = ModuleType.PHOTO;
		}
	}

	@Override
	public TextStyle getTopBarSpec() {
		
		// Built once and cached, so every later call returns the same TextStyle instance.
		if (this.topBarSpec == null)
		{
			this.topBarSpec = new TextStyle();
			this.topBarSpec.text = "huf.VideoPlayerDMRController";
		}
		
		return this.topBarSpec;
	}
	
	@Override
	public void onMediaKeyPrevious() {
		// Hardware media keys call the same script functions as the on-screen previous and next
		// buttons.
		HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.previousPressed", null);
	}
	
	@Override
	public void onMediaKeyNext() {
		HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.nextPressed", null);
	}
	
	@Override
	public void onMediaKeyPlayPause() {
		// Uses the flag stored by togglePlayPause: true calls playClicked, false calls
		// pauseClicked.
		if (isPlaying) {
			HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.playClicked", null);
		} else {
			HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.pauseClicked", null);
		}
	}
}
