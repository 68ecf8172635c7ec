/*
 * Plays one audio track at a time through either the stock MediaPlayer or a custom engine wrapper,
 * chosen by the useCustomEngine flag, and exposes control through its binder stub. Each control
 * call branches on that flag and does nothing when the matching player is null, so callers need
 * createPlayer, then setDataSource, before start or seekTo do anything. Stock-player events go to
 * a shared PlayerEventDispatcher and custom-engine events to a PlaybackEventRelay, while listeners
 * registered through the binder are kept in clients. Changing the equalizer on the stock engine
 * switches to the custom engine and reopens the current track on the main thread at the saved
 * position.
 */
package com.torletro.player;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.media.AudioEqualizerPMPConfig;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.wonton.AudioPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MusicService extends Service {
	static final String TAG = MusicService.class.getSimpleName();

	/**
	 * A HashSet, so registering a listener twice has no effect, and unregistering an unknown one
	 * does nothing.
	 */
	Set<ServicePlayerListener> clients = new HashSet<ServicePlayerListener>();
	Uri currentUri;
	/**
	 * Set when the stock player gives way to the custom engine; the next custom-engine seekTo uses
	 * it in place of its argument and resets it, so 0 means nothing is pending.
	 */
	int pendingSeekPosition = 0;
	/**
	 * Recorded from the stock player just before the engine swap in setEqualizer.
	 */
	boolean wasPlaying = true;

	@Override
	public IBinder onBind (Intent intent) {
		Log.v(TAG, "onBind");
		return binder;
	}

	@Override
	public void onCreate () {
		Log.v(TAG, "onCreate");
	}

	@Override
	public void onDestroy () {
		Log.v(TAG, "onDestroy");

		// Uses destroy on the custom wrapper and release on the stock player; both fields become
		// null, so later binder calls do nothing.
		if (audioPlayer != null) {
			audioPlayer.destroy();
			audioPlayer = null;
		}

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onLowMemory () {
		Log.v(TAG, "onLowMemory");
	}

	MediaPlayer mediaPlayer = null;
	AudioPlayerWrapper audioPlayer = null;
	PlayerEventDispatcher mediaPlayerListener = new PlayerEventDispatcher(this);

	boolean useCustomEngine;
	
	{
		// Set at construction: the custom engine needs API 16 or later and a nonzero equalizer
		// setting; createPlayer, selectEngine and setUseCustomEngine can change it later.
		AudioPreferences prefs = AudioPreferences.getInstance(App.getAppContext());
		useCustomEngine = (Build.VERSION.SDK_INT >= 16) && (prefs.getEuqalizerSetting() != 0);
	}
	
	void releasePlayers () {
		// Uses release, not destroy, on the custom wrapper and leaves both fields null, so
		// createPlayer starts fresh.
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Uses the main looper, so the engine swap posted by setEqualizer runs on the main thread.
	 */
	Handler mainHandler = new Handler(App.getAppContext().getMainLooper());
	
	ServicePlayerStub binder = new ServicePlayerStub() {

		@Override
		public void registerCallback (ServicePlayerListener listener) {
			clients.add(listener);
		}

		@Override
		public void unregisterCallback (ServicePlayerListener listener) {
			clients.remove(listener);
		}

		@Override
		public void createPlayer (boolean forceStockEngine) throws RemoteException {
			// The old player is released first, so only one engine exists at a time;
			// forceStockEngine clears the flag until it is set again.
			releasePlayers();
			if (forceStockEngine)
				useCustomEngine = false;
			if (useCustomEngine) {
				audioPlayer = new AudioPlayerWrapper(App.getAppContext(), CLMediaPlayerWrapper.Engine.MAIN);
				audioPlayer.callback = new PlaybackEventRelay(MusicService.this, audioPlayer);
			} else {
				mediaPlayer = new MediaPlayer();
				// A partial wake lock keeps the CPU running while the stock player plays with the
				// screen off.
				mediaPlayer.setWakeMode(App.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);
				mediaPlayer.setOnCompletionListener(mediaPlayerListener);
				mediaPlayer.setOnBufferingUpdateListener(mediaPlayerListener);
				mediaPlayer.setOnSeekCompleteListener(mediaPlayerListener);
				mediaPlayer.setOnErrorListener(mediaPlayerListener);
				mediaPlayer.setOnPreparedListener(mediaPlayerListener);
				mediaPlayer.setOnInfoListener(mediaPlayerListener);
			}
		}

		@Override
		public void startForeground (int id, Notification notification) {
			MusicService.this.startForeground(id, notification);
		}

		@Override
		public void stopForeground (boolean removeNotification) {
			MusicService.this.stopForeground(removeNotification);
		}

		@Override
		public void setDataSource (Uri uri) throws RemoteException {
			// The URI is stored even when no player exists, so setEqualizer can reopen it. The
			// custom engine opens it directly, while the stock player prepares asynchronously and
			// reports through the dispatcher. Any failure is logged and rethrown as a bare
			// RemoteException.
			currentUri = uri;
			if (useCustomEngine) {
				if (audioPlayer != null) {
					try {
						audioPlayer.openAudio(uri);
					} catch (Exception e) {
						Log.e(TAG, "setDataSorce", e);
						throw new RemoteException();
					}
				}
			} else {
				if (mediaPlayer != null) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					try {
						mediaPlayer.setDataSource(App.getAppContext(), uri);
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						Log.e(TAG, "setDataSorce", e);
						throw new RemoteException();
					}
				}
			}
		}

		@Override
		public void selectEngine (boolean needsCustomEngine) {
			AudioPreferences prefs = AudioPreferences.getInstance(App.getAppContext());
			// The custom engine needs API 16 or later; there it is chosen when asked for or when
			// the equalizer setting is nonzero, and in every other case the stock engine is used.
			// Control calls branch on the new value at once, even before createPlayer runs.
			if (Build.VERSION.SDK_INT >= 16) {
				if (needsCustomEngine) {
					useCustomEngine = true;
					return;
				}
				if (prefs.getEuqalizerSetting() != 0) {
					useCustomEngine = true;
					return;
				}				
			}
			useCustomEngine = false;
		}

		@Override
		public void setUseCustomEngine (boolean enabled) {
			useCustomEngine = enabled;
		}

		@Override
		public boolean usesCustomEngine () {
			return useCustomEngine;
		}

		@Override
		public int getPosition () {
			// Gives 0 when the active engine has no player.
			int position = 0;
			if (useCustomEngine) {
				if (audioPlayer != null)
					position = audioPlayer.getChapterCurrentPosition();
			} else {
				if (mediaPlayer != null)
					position = mediaPlayer.getCurrentPosition();
			}
			return position;
		}

		@Override
		public int getDuration () {
			int duration = 0;
			if (useCustomEngine) {
				if (audioPlayer != null)
					duration = (int) audioPlayer.getDuration();
			} else {
				if (mediaPlayer != null)
					duration = mediaPlayer.getDuration();
			}
			return duration;
		}

		@Override
		public void start () {
			if (useCustomEngine) {
				if (audioPlayer != null)
					audioPlayer.play();
			} else {
				if (mediaPlayer != null)
					mediaPlayer.start();
			}
		}

		@Override
		public void stop () {
			if (useCustomEngine) {
				if (audioPlayer != null)
					audioPlayer.stopAudio();
			} else {
				if (mediaPlayer != null)
					mediaPlayer.stop();
			}
		}

		@Override
		public void pause () {
			if (useCustomEngine) {
				if (audioPlayer != null)
					audioPlayer.pause();
			} else {
				if (mediaPlayer != null)
					mediaPlayer.pause();
			}
		}

		@Override
		public void seekTo (int milliseconds) {
			if (useCustomEngine) {
				if (audioPlayer != null) {
					// A position saved during an engine swap wins once: swapping at 42,000 ms
					// makes the next seekTo(0) go to 42,000 ms.
					if (pendingSeekPosition != 0) {
						milliseconds = pendingSeekPosition;
						pendingSeekPosition = 0;
					}
					audioPlayer.seekTo(milliseconds);
				}
			} else {
				if (mediaPlayer != null)
					mediaPlayer.seekTo(milliseconds);
			}
		}

		@Override
		public void setEqualizerConfig(long[] bandIds, float[] bandAmpsInPercentage, float preampInPercentage) {
			// bandAmpsInPercentage must be at least as long as bandIds; a repeated band id keeps
			// its last amplitude.
			Map<Long, Float> bandIdAmp = new HashMap<Long, Float>();
			for (int i = 0; i < bandIds.length; i++) {
				bandIdAmp.put(bandIds[i], bandAmpsInPercentage[i]);
			}
			
			AudioEqualizerPMPConfig.setPreamp(preampInPercentage);
			AudioEqualizerPMPConfig.setBands(bandIdAmp);
		}
		
		@Override
		public void setEqualizer(long[] bandIds, float[] bandAmpsInPercentage, float preampInPercentage, boolean autoPlay) {
			// With autoPlay true neither engine does anything; on the custom engine the bands go
			// straight to the live player.
			if (useCustomEngine) {
				if (!autoPlay && audioPlayer != null) {
					Map<Long, Float> bandIdAmp = new HashMap<Long, Float>();
					for (int i = 0; i < bandIds.length; i++) {
						bandIdAmp.put(bandIds[i], bandAmpsInPercentage[i]);
					}
					audioPlayer.setEqualizer(bandIdAmp, preampInPercentage);
				}
			} else {
				if(!autoPlay){
					// Stores the config, saves position and playing state, releases both players
					// and sets the flag, so the player rebuilt below uses the custom engine.
					setEqualizerConfig(bandIds, bandAmpsInPercentage, preampInPercentage);
					
					if (mediaPlayer != null) {
						pendingSeekPosition = mediaPlayer.getCurrentPosition();
						wasPlaying = mediaPlayer.isPlaying();
					}
					releasePlayers();
					useCustomEngine = true;
					
					// recreate the player on the main thread with the custom engine and reopen the current track
					mainHandler.post(new Runnable() {			
						@Override
						public void run() {
							try {
								// createPlayer(false) keeps the flag true; its errors are only
								// printed, and setDataSource still runs with the saved URI.
								createPlayer(false);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							try {
								setDataSource(currentUri);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}						
					});
				}
			}
		}		
	};
}
