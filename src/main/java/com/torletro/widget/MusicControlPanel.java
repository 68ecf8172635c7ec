/*
 * Keeps one music control panel per host, linking native playback controls to a JavaScript player
 * controller. Click, long-press, volume and equalizer handlers set in bindView forward user
 * actions to named JS functions through HufHost.callJSFunction, while setters called from outside
 * apply play state, volume, bar visibility and album art on the UI thread. Visibility, toggle,
 * repeat, album art and play state are kept in fields so a later bindView on a new view can replay
 * them. Calls made while no view is bound return early, and several of them then drop the value
 * they were given.
 */
package com.torletro.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.player.AudioPlayer;
import com.torletro.player.MediaNotification;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.AudioPreferences;

import java.util.HashMap;

public class MusicControlPanel 
{
	private static final String LOG_TAG = MusicControlPanel.class.getSimpleName();
	
	/**
	 * Panels keyed by host.toString(); the map is created lazily and reset to null once the last
	 * panel is released.
	 */
	private static HashMap instances = null;
	
	public HufHost host;
	
	View rootView;
	
	/**
	 * Repeat mode last applied by RepeatUpdater; bindView maps 1 to player_btn_repeat_one_p and 2
	 * to player_btn_repeat_p, and other values leave the image as is.
	 */
	int repeatMode;
	
	/**
	 * View id to selected state for toggle buttons, and view id to visibility constant; both are
	 * replayed by bindView onto a newly bound view.
	 */
	SparseBooleanArray toggleStates = new SparseBooleanArray();
	SparseIntArray visibilityStates = new SparseIntArray();
	/**
	 * Last state passed to setPlayState while a view was bound; only "Playing" and "Paused" are
	 * told apart, and MusicCommandReceiver reads it to predict the toggled state.
	 */
	String playState = "Stopped";
	/**
	 * Whether the control bar was last made visible, so the slide-in animation runs only on a
	 * hidden-to-shown change.
	 */
	boolean controlBarShown = false;
	/**
	 * Album art to show; null means the default browser_music_list image.
	 */
	Drawable albumArt = null;
	
	/**
	 * Optional Java-side hook told about previous and next clicks before the JS call; may be null.
	 */
	public PlaybackControlListener listener;
	
	/**
	 * Created by bindView when the layout has seekBarVolume, otherwise null; release also clears
	 * it.
	 */
	VolumeBar volumeSlider = null;
	
	/**
	 * Long press on the album art stops playback; returning true consumes the event so no click
	 * follows.
	 */
	private OnLongClickListener stopListener = new OnLongClickListener()
	{
		@Override
		public final boolean onLongClick(View v)
		{
			stopPlayback();
			return true;
		}
	};
	
	private MusicControlPanel(HufHost host)
	{
		this.host = host;
	}
	
	/**
	 * Returns the panel for this host, creating and registering it on first request; a null host
	 * yields null. Two hosts whose toString() matches share one panel. Synchronized on the class
	 * so concurrent first calls create a single panel.
	 */
	public synchronized static MusicControlPanel getInstance(HufHost host)
	{
		if(host == null)
			return null;
		
		if(instances == null)
			instances = new HashMap();
		
		String idx = host.toString();
		MusicControlPanel ins = (MusicControlPanel)instances.get(idx);
		if(ins == null) 
		{
			ins = new MusicControlPanel(host);
			instances.put(idx, ins);
		}
		
		return ins;
	}
	
	/**
	 * Unregisters this host's panel and clears its host, view and volume bar; afterwards
	 * getInstance builds a fresh panel for the same host. Must run while host is still set, since
	 * the key is rebuilt from host.toString().
	 */
	public synchronized void release() 
	{
		String idx = host.toString();
		MusicControlPanel ins = (MusicControlPanel)instances.get(idx);
		if(ins != null) 
		{
			instances.remove(idx);
			
			ins.host = null;
			ins.rootView = null;
			ins.volumeSlider = null;
		}
		
		// Dropping the empty map lets getInstance rebuild it lazily.
		if(instances.size() == 0)
			instances = null;
	}
	
	/**
	 * Removing the long-click listener first means a second long press cannot resend stop until
	 * bindView reattaches it; then the bar is hidden, the JS controller is told to stop, and the
	 * media notification is reset and shown as not playing.
	 */
	private void stopPlayback()
	{
		setAlbumArtLongClickListener(null);
		setControlBarVisible(false);
		
		HufHost.callJSFunction(host, "huf.MusicPlayerController.stop", null);
		MediaNotification.reset(host);
		MediaNotification.updateNotification(host, false);
	}
	
	/**
	 * Silently ignores an unbound panel or an id missing from the layout; passing null removes the
	 * listener.
	 */
	final void setButtonClickListener(int id, OnClickListener listener)
	{
		if(rootView == null)
			return;
		
		View v = this.rootView.findViewById(id);
		if(v != null)
			v.setOnClickListener(listener);
	}
	
    void setAlbumArtLongClickListener(OnLongClickListener longClickListener) 
	{
        if(rootView == null)
			return;
		
		View albumArt = this.rootView.findViewById(R.id.btnAlbumArt);
		if(albumArt != null)
			albumArt.setOnLongClickListener(longClickListener);
    }
	
	/**
	 * Binds the panel to a newly inflated layout: wires every control, then replays stored
	 * visibility, toggle, album art and play state so the new view matches the panel's last known
	 * state. Calling it again with another view rebinds everything to that view.
	 */
	public final void bindView(View panelView)
	{
		this.rootView = panelView;
		
		// Volume
		View volumeSliderView = rootView.findViewById(R.id.seekBarVolume);
		if(volumeSliderView == null)
				volumeSlider = null;
		else {
			// Slider changes reach JS as the percentage formatted by Double.toString, so 0.5 is
			// sent as "0.5".
			volumeSlider = new VolumeBar(
					host, 
					volumeSliderView, 
					new VolumeListener() 
					{
						@Override
						public final void onVolumeChanged(float percentage)
						{
							String rate[] = {
									Double.toString(percentage)
							};
							
							HufHost.callJSFunction(host, "huf.MusicPlayerController.onVolumeRateChange", rate);
						}
					}
				);
			// Starts the slider at the system music stream volume: its range is 0 to the stream
			// maximum, and the thumb shows its muted form when the volume is 0.
			AudioManager audioManager = (AudioManager)volumeSlider.activity.getSystemService(Context.AUDIO_SERVICE);
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeSlider.updateThumb(volume == 0);
			volumeSlider.seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSlider.seekBar.setProgress(volume);
		}
		

		// Playing album art
		setButtonClickListener(R.id.btnAlbumArt, new OnClickListener() 
				{
					@Override
					public final void onClick(View arg0)
					{
						// The click listener removes itself before calling JS, so the album art
						// accepts one click until bindView runs again.
						setButtonClickListener(R.id.btnAlbumArt, null);
						HufHost.callJSFunction(host, "huf.MusicPlayerController.onPlayingAlbumartButtonClick", null);
					}
				}
		);
		
		// Nowplaying play/pause
		setButtonClickListener(R.id.btnNowplayingMusicPlayPause, new OnClickListener() 
				{
					@Override
					public final void onClick(View arg0)
					{
						HufHost.callJSFunction(host, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
					}
				}
		);
		
		// Nowplaying stop
        setAlbumArtLongClickListener(stopListener);
		
		// Repeat
		setButtonClickListener(R.id.btnMusicRepeat, new OnClickListener()
				{
					@Override
					public final void onClick(View arg0)
					{
						HufHost.callJSFunction(host, "huf.MusicPlayerController.onRepeatButtonClick", null);
					}
				}
		);

		// Previous
		setButtonClickListener(R.id.btnMusicPrevious, new OnClickListener()
				{
					@Override
					public final void onClick(View arg0)
					{
                        // The Java listener hears about previous and next before the JS controller
                        // does.
                        if(listener != null)
                            listener.onPrevious();
                            
						HufHost.callJSFunction(host, "huf.MusicPlayerController.onPreviousButtonClick", null);
					}
				}
		);

		// Play/Pause
		setButtonClickListener(R.id.btnMusicPlayPause, new OnClickListener()
				{
					@Override
					public final void onClick(View arg0)
					{						
						HufHost.callJSFunction(host, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
					}
				}
		);

		// Next
		setButtonClickListener(R.id.btnMusicNext, new OnClickListener()
				{
					@Override
					public final void onClick(View arg0)
					{
                        if(listener != null)
                            listener.onNext();
                            
						HufHost.callJSFunction(host, "huf.MusicPlayerController.onNextButtonClick", null);
					}
				}
		);

		// Shuffle
		setButtonClickListener(R.id.btnMusicShuffle, new OnClickListener()
				{
					@Override
					public final void onClick(View arg0)
					{
						HufHost.callJSFunction(host, "huf.MusicPlayerController.onShuffleButtonClick", null);
					}
				}
		);

		// Equalizer
		View eq = rootView.findViewById(R.id.btnEqualizer);
		if(eq != null) 
		{
			eq.setOnClickListener(new OnClickListener()
					{
				@Override
				public final void onClick(View arg0)
				{
					// Presets come from the host's audio player; the saved preset index is
					// preselected, and each choice is applied and saved at once without closing
					// the dialog.
					final AudioPlayer player = host.getAudioPlayer();

					String equalizerList[] = player.getEqualizerPresetList();

					AlertDialog.Builder builder = new AlertDialog.Builder(host, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					final AudioPreferences prefs = AudioPreferences.getInstance(host);
					builder.setSingleChoiceItems(equalizerList, prefs.getEuqalizerSetting(), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								player.setEqualizerPreset(which, false);
								// Persist the selected preset.
								prefs.saveEuqalizerSetting(which);
							}
						}
					);
					
					Display display = host.getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					
					AlertDialog alertDialog = builder.show();
					alertDialog.setCanceledOnTouchOutside(true);
					
					Window window = alertDialog.getWindow();

					// Dialog width in pixels: 450 for displays up to 600 wide, 600 above that, and
					// for displays wider than 1200 two thirds of the width in portrait or half
					// otherwise. For example 1440 wide gives 960 in portrait and 720 in landscape;
					// 800 wide gives 600.
					int x = 450;
					
					if(size.x <= 600)
                        x = 450;
					else
                        x = 600;

                    int rotation;
                    rotation = host.getResources().getConfiguration().orientation;
                    
					if(size.x > 1200)
					{
						if(rotation == Configuration.ORIENTATION_PORTRAIT)
							x = size.x * 2 / 3;
						else
							x = size.x / 2;
					}
					
					window.setLayout(x, ViewGroup.LayoutParams.WRAP_CONTENT);
					
					// Anchors the dialog to the top-right corner, flush with the right edge and 50
					// dp down.
					WindowManager.LayoutParams windowLayout = window.getAttributes();
					windowLayout.gravity = Gravity.TOP |Gravity.RIGHT;
					windowLayout.x = DisplayUtils.pixalFromDp(host, 0.0f);
					windowLayout.y = DisplayUtils.pixalFromDp(host, 50.0f);
					window.setAttributes(windowLayout);
				}
			});
		}
		
		// Visibility
		for (int i = 0; i < visibilityStates.size(); i++)
		{
			// Views are looked up through the host activity rather than rootView; when the control
			// bar is not found there, setControlBarVisible looks it up in rootView instead.
			int key = visibilityStates.keyAt(i);
			
			View view = host.findViewById(key);
			if(view != null)
				view.setVisibility(visibilityStates.get(key));
			else if(key == R.id.musicControlBar)
                setControlBarVisible(visibilityStates.get(key) == View.VISIBLE);
		}
		
		// Toggle state
		for (int i = 0; i < toggleStates.size(); i++)
		{
			// For a selected repeat button the icon follows repeatMode, 1 and 2 each picking a
			// drawable and any other value keeping the current image.
			int key = toggleStates.keyAt(i);
			
			View view = this.rootView.findViewById(key);
			if(view != null)
			{
				boolean value = toggleStates.get(key);
				
				view.setSelected(value);
				
				if(key == R.id.btnMusicRepeat && value)
				{
					ImageButton btn = (ImageButton)this.rootView.findViewById(key);
					switch(this.repeatMode)
					{
					case 1:
						btn.setImageResource(R.drawable.player_btn_repeat_one_p);
						break;
					case 2:
						btn.setImageResource(R.drawable.player_btn_repeat_p);
						break;
					default:
					}
				}			
			}
		}
		
		// Album art
		updateAlbumArt();
		
		// Play state
		setPlayState(this.playState);
	}
	
	@JavascriptInterface
	public final void setPlayState(final String state)
	{
		HufHost.runOnUiThread(host, new Runnable()
				{
					public void run()
					{
					    if(rootView == null)
					        return;
					        
						View eq = rootView.findViewById(R.id.btnEqualizer);
						if(eq != null) 
						{
							AudioPlayer player = host.getAudioPlayer();
							// The equalizer button shows only on API 16 and above and not during
							// DLNA playback, re-evaluated on every state change.
							eq.setVisibility(
									(Build.VERSION.SDK_INT >= 16 && !player.isDLNAPlayback())?View.VISIBLE:View.GONE);
						}
					    					    
					    playState = state;
					    
					    boolean playing = "Playing".equals(state);
					    boolean paused = "Paused".equals(state);

						// Only "Playing" and "Paused" update the notification; other states such
						// as "Stopped" leave it unchanged.
						if(playing)
						{
							MediaNotification.updateNotification(host, true);
						}
						else
						if(paused)
						{
							MediaNotification.updateNotification(host, false);
						}
                        
						// Both play/pause buttons show a pause icon while playing and a play icon
						// for any other state.
						ImageButton btn = (ImageButton)rootView.findViewById(R.id.btnMusicPlayPause);
						if(btn != null)
							btn.setImageResource(playing?R.drawable.state_controller_pause:R.drawable.state_controller_play);
						
						btn = (ImageButton)rootView.findViewById(R.id.btnNowplayingMusicPlayPause);
						if(btn != null)
							btn.setImageResource(playing?
                                    R.drawable.state_controller_nowplaying_pause:R.drawable.state_controller_nowplaying_play);
					}
				}
		);
	}
	
	/**
	 * A null volume or missing slider is ignored; a volume of 0 or below switches the thumb to its
	 * muted form. The value becomes slider progress on the same 0-to-stream-maximum scale bindView
	 * set.
	 */
	public final void setVolume(final Integer vol)
	{
		HufHost.runOnUiThread(host, new Runnable()
				{
					@Override
					public final void run()
					{
						if(vol == null || volumeSlider == null)
							return;
						
						volumeSlider.updateThumb(vol.intValue() <= 0);
						volumeSlider.seekBar.setProgress(vol.intValue());
					}
				}
		);
	}

	public final void setControlBarVisible(final boolean visible)
	{
		HufHost.runOnUiThread(host, new Runnable()
				{
					@Override
					public final void run()
					{
						if(rootView == null)
							return;
						
						RelativeLayout panel = (RelativeLayout)rootView.findViewById(R.id.musicControlBar);
						if(panel == null)
							return;
						
						// Stop current animation
						panel.clearAnimation();
						
						// GONE, not INVISIBLE, so a hidden bar gives up its layout space.
						int vis = visible?View.VISIBLE:View.GONE;
						
                        panel.setVisibility(vis);
                        
						// Recorded so bindView can replay it onto a later view; nothing is
						// recorded when no view or bar exists.
						visibilityStates.put(R.id.musicControlBar, vis);
						
                        
						// Slides in only on a hidden-to-shown change on API 11 and above; showing
						// an already shown bar does not restart it, and the clearAnimation call
						// above stops any running slide first.
						if(visible && !controlBarShown)
						{
                            if(android.os.Build.VERSION.SDK_INT >= 11)
							{
								panel.startAnimation(AnimationUtils.loadAnimation(host, R.anim.slide_show_from_right));
                            }
                        }
						
						controlBarShown = visible;
					}
				}
		);
	}
	
	/**
	 * Returns before storing the drawable when no view is bound, so bindView then shows whatever
	 * art was stored last.
	 */
	public final void setAlbumArt(Drawable drawable)
	{
		if(rootView == null)
			return;
		
		albumArt = drawable;
		
		updateAlbumArt();
	}
	
	/**
	 * Posted to the UI thread; a null albumArt shows browser_music_list.
	 */
	private void updateAlbumArt()
	{
		HufHost.runOnUiThread(host, new Runnable()
				{
					@Override
					public final void run()
					{
						if(rootView == null)
							return;
						
						ImageView img = (ImageView)rootView.findViewById(R.id.btnAlbumArt);
						if(img != null)
						{
							if(albumArt != null)
								img.setImageDrawable(albumArt);
							else
								img.setImageResource(R.drawable.browser_music_list);
						}
					}
				}
		);
	}
}
