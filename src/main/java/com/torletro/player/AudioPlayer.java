/*
 * Plays audio for a JavaScript page through a bound remote service, not through a local
 * MediaPlayer, and reports events back by calling huf.pal.AudioPlayer.* functions on the host. A
 * playlist of StreamInfo entries, a play index and a status string are the state that the
 * JS-facing methods, the service callbacks and the position timer share. play() checks
 * permissions, then startPlayback and doPlay choose an engine, set the equalizer, create the
 * player and hand it the data source. The service then answers through the callback stub with
 * onPrepared, onCompletion and onError. Audio focus changes, call state and a music-command
 * broadcast receiver can pause or resume playback, and release() undoes the construction-time
 * receiver, binding and listeners.
 */
package com.torletro.player;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.cache.CacheManager;
import com.torletro.common.Releasable;
import com.torletro.network2.ResultCallback2;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.media.CLMediaCodec.NativeCodecs;
import com.torletro.media.CLMediaInfo;
import com.torletro.media.Config;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.util.FlurryLogger;
import com.torletro.util.GaEventTracker;
import com.torletro.util.Logger;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.MediaUtils;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.AudioPreferences;
import com.torletro.wonton.DeviceProfile;
import com.torletro.wonton.NewMediaTracker;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener, Releasable {
	static final String TAG = AudioPlayer.class.getSimpleName();

	HufHost host = null;
	private Handler handler = new Handler();
	
	/**
	 * Status String for playback events
	 */
	public static final String STATUS_PAUSED = "Paused";
	/**
	 * Status values are compared by reference (==) throughout this class, so status must be set
	 * from these constants or identical string literals for isRunning, isPlaying and setStatus to
	 * match.
	 */
	public static final String STATUS_PLAYLING = "Playing";
	String status = "Stopped";

	private boolean pendingStop = false;
	private CopyOnWriteArrayList playlist = new CopyOnWriteArrayList();
	private int playIndex = -1;
	private boolean pendingPlay = false;
	private boolean pendingResume = false;
	boolean released = false;
	boolean prepared = false;
	boolean preparing = false;
	boolean cancelPlayback = false;
	
	private Timer positionTimer = null;
	private int positionIntervalMs = 0;
	private Intent pauseIntent = null;
	int seekTarget = 0;
	int lastPosition = 0;
	boolean buffering = false;
	boolean seeking = false;
	long previousTime = 0;
	/**
	 * Identifies the latest cloud URL request; the callbacks compare their own token by reference,
	 * so a newer doPlay that stores a new token makes the results of older requests be ignored.
	 */
	AtomicReference<String> pendingToken = new AtomicReference<String>();
	private boolean dlnaPlayback = false;
	private boolean httpPlayback = false;
	private TelephonyManager telephonyManager = null;
	private PhoneStateListener phoneListener = null;
	private MusicCommandReceiver pauseReceiver;
	private AudioManager audioManager;

	/**
	 * Set only when focus loss paused a playing track, so that a later focus gain resumes only
	 * playback this class itself paused.
	 */
	private boolean resumeAfterFocus = false;

	// Remote interface of the bound MusicService.
	IAudioService service = null;

	// Connection to MusicService; registers the playback callback once bound.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			service = ServicePlayerStub.asInterface(binder);
			if (service != null) {
				try {
					service.registerCallback(callback);
				} catch (RemoteException e) {
					Log.e(TAG, "addCallback", e);
				}
			}
			Log.v(TAG, "onServiceConnected: " + String.valueOf(service));
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Log.v(TAG, "onServiceDisconnected");
			service = null;
		}
	};

	// Playback events reported by MusicService.
	ServicePlayerListenerStub callback = new ServicePlayerListenerStub() {
		@Override
		public final void onProgress(int arg0) {
			Logger.log("d", TAG, "onBufferingUpdate(): percent = " + arg0);
			
			//at playing start and repeat status, check if pending seek pos is set (for streaming media)
			if ((getCurrentPos() >= seekTarget)) {
				startPositionTimer();
			}
			
			// On workaround devices playing RTSP, the buffering flag comes from the percentage
			// instead of info events, so any value below 100 counts as buffering.
			if (DeviceProfile.isWorkaroundDevice() && getPlayingUri().contains("rtsp://")) {
				buffering = (arg0 < 100);
			}
		}

		@Override
		public final void onSeekComplete() {
			Logger.log("d", TAG, "onSeekComplete ");
			seeking = false;
			onSeekCompletion("onSeekComplete");
		}

		@Override
		public final void onPrepared() {
			Logger.log("d", TAG, "onPrepared()");
			lastPosition = 0;
			prepared = true;
			preparing = false;
			try {
				// A cancel requested after play() but before preparation finished is honoured
				// here: the player is started for the notification, then stopped, and status goes
				// back to Stopped.
				if (cancelPlayback) {
					stopPositionTimer();
					
					startForegroundNotification();
					stopPlayer();
					prepared = false;
					setStatus("Stopped");
				} else {
					GaEventTracker.sendEvent("enter_page", "enter_music_playback_page", "music_playback_page");
					setStatus("Prepared to start");
					onPrepareNotify("onPrepared");
					// Order matters: status must be Playing before startPositionTimer, because the
					// timer is only created while isPlaying() is true.
					seekPlayer(0);
					startForegroundNotification();
					
					setStatus(STATUS_PLAYLING);
					startPositionTimer();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log("e", TAG, e.getLocalizedMessage());
				stopPositionTimer();
				prepared = false;
				setStatus("Stopped");
			}
		}

		@Override
		public final boolean onError(int arg0, int arg1) {
			return handleError(arg0, arg1);
		}

		@Override
		public final boolean onInfo(int arg0, int arg1) {
			Logger.log("d", TAG, "onInfo(): what = " + arg0 + ", extra = " +
			arg1);
			// 701 and 702 are MediaPlayer's buffering-start and buffering-end info codes; they
			// pause and resume the zero-position extrapolation in the timer task.
			if (arg0 == 701) {
				buffering = true;
			} else if (arg0 == 702) {
				buffering = false;
			}
			return false;
		}

		@Override
		public final void onCompletion() {
			Logger.log("d", TAG, "onCompletion ");
			stopPositionTimer();
			setStatus("Stopped");
			onPlayCompletion("onCompletion");
		}

		@Override
		public void onMessage(String message) {
			setStatus(message);
		}
	};

	/**
	 * Constructor
	 * 
	 * @param hufHost
	 */
	public AudioPlayer(HufHost hufHost) {
		this.host = hufHost;

		// Codec flags are only updated on API 16 and above. DTS is turned on when the core enables
		// it or when the HUFPREFERENCESVIDEO interface exists, and it is never turned off here,
		// while AC3 and EAC3 mirror the core flags exactly.
		if (Build.VERSION.SDK_INT >= 16) {
			if (this.host.getHufPalCore().isEnabledDTSDecoder()) {
				Config.HAVE_DTS = true;
			} else {
				VideoPositionPreferences vpp = (VideoPositionPreferences) this.host.getJavaScriptInterface("HUFPREFERENCESVIDEO");
				if (vpp != null) {
					Config.HAVE_DTS = true;
				}
			}

			if (this.host.getHufPalCore().isEnabledAC3Decoder()) {
				Config.HAVE_AC3 = true;
			} else {
				Config.HAVE_AC3 = false;
			}

			if (this.host.getHufPalCore().isEnabledEAC3Decoder()) {
				Config.HAVE_EAC3 = true;
			} else {
				Config.HAVE_EAC3 = false;
			}
		}
		
		audioManager = (AudioManager)host.getSystemService(Context.AUDIO_SERVICE);

		// The receiver listens for the same action this intent sends, so the player's own pause
		// broadcasts reach it; callers use suppressNext() before sending to keep it from pausing
		// this player.
		pauseIntent = new Intent("com.android.music.musicservicecommand");
		pauseIntent.putExtra("command", "pause");
		pauseReceiver = new MusicCommandReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.music.musicservicecommand");
		this.host.registerReceiver(pauseReceiver, filter);

		Context context = App.getAppContext();
		if (context != null) {
			// Binding is asynchronous, so service stays null until onServiceConnected runs.
			context.bindService(new Intent(context, MusicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Release all used resource
	 */
	@Override
	public void release() {
		// stop() runs before the playlist is cleared because it does nothing once the playlist is
		// empty. released is set before resetPlaylist, so the index change to -1 is not reported
		// to JS.
		stop();
		this.host.unregisterReceiver(pauseReceiver);
		released = true;
		disableNotifiyPlayingPosTimer();
		resetPlaylist();

		Context context = App.getAppContext();
		if (context != null) {
			context.unbindService(serviceConnection);
			service = null;
			serviceConnection = null;
		}

		if (telephonyManager != null && phoneListener != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
			telephonyManager = null;
		}
	}

	final boolean handleError(int arg0, int arg1) {
		Logger.log("d", TAG, "onError: what= " + arg0 + " extra=" + arg1);
		// Every service error ends the current playback. Returning true tells the service the
		// error was handled.
		failPlayback("Playback fail");
		return true;
	}

	private void failPlayback(String desc) {
		stopPositionTimer();
		
		String url = resolveUri(playIndex);
		// Media analytics are logged only for local files, since DLNA and http uris have no
		// media-store entry to look up.
		if (!dlnaPlayback && !httpPlayback)
			FlurryLogger.logMediaEvent(MediaStoreUtils.getMediaId2(host.getContentResolver(), url), "[PlaybackFail]Audio", false);
		onPlaybackError(desc);
		
		// stop() only acts on Playing or Paused, so a failure during preparation has to set
		// Stopped itself.
		if (preparing)
			setStatus("Stopped");
		stop();
		prepared = false;
	}

	/**
	 * onPrepareNotify Notify when prepared
	 */
	public void onPrepareNotify(String desc) {
		// Each notifier below is silenced once release() has run, so late service callbacks or
		// timer ticks do not reach the host page.
		if (!released) {
			String[] arglist = {desc};
			HufHost.callJSFunction(host, "huf.pal.AudioPlayer.onPrepareNotify", arglist);
		}
	}

	/**
	 * onPlayCompletion Notify when playback completed
	 */
	public void onPlayCompletion(String desc) {
		if (!released) {
			String[] arglist = {desc};
			HufHost.callJSFunction(host, "huf.pal.AudioPlayer.onPlayCompletion", arglist);
		}
	}

	/**
	 * onSeekCompletion Notify when seek completed
	 */
	public void onSeekCompletion(String desc) {
		if (!released) {
			String[] arglist = {desc};
			HufHost.callJSFunction(host, "huf.pal.AudioPlayer.onSeekCompletion", arglist);
		}
	}

	/**
	 * onStatusChange Playback status change
	 */
	public void onStatusChange(String desc) {
		if (!released) {
			String[] arglist = {desc};
			HufHost.callJSFunction(host, "huf.pal.AudioPlayer.onStatusChange", arglist);
		}
	}

	/**
	 * onPlayIndexChange Playing index change for playlist
	 */
	public void onPlayIndexChange(int desc) {
		if (!released) {
			String[] arglist = {String.valueOf(desc)};
			HufHost.callJSFunction(host, "huf.pal.AudioPlayer.onPlayIndexChange", arglist);
		}
	}

	/**
	 * onPlaybackError Playback error
	 */
	public void onPlaybackError(String desc) {
		if (!released) {
			String[] arglist = {desc};
			HufHost.callJSFunction(host, "huf.pal.AudioPlayer.onPlaybackError", arglist);
		}
	}

	/**
	 * onVolumeChange Callback when volume change
	 */
	public void onVolumeChange(float volumeRate) {
		if (!released) {
			String[] arglist = {String.valueOf(volumeRate)};
			HufHost.callJSFunction(host, "huf.pal.AudioPlayer.onVolumeChange", arglist);
		}
	}

	/**
	 * onMuteChange Callback when mute status change
	 */
	public void onMuteChange(boolean isMuted) {
		if (!released) {
			String[] arglist = {String.valueOf(isMuted)};
			HufHost.callJSFunction(host, "huf.pal.AudioPlayer.onMuteChange", arglist);
		}
	}

	/**
	 * Enable callback timer for current playback position in specific time
	 * interval
	 * 
	 * @param intervalMs
	 *            Playback position notify interval in ms
	 * @return None
	 */
	@JavascriptInterface
	public void enableNotifiyPlayingPosTimer(int intervalMs) {
		// Intervals under 500 ms are raised to 500; for example, 200 becomes 500. The timer starts
		// now only if already playing, otherwise onPrepared, resume or onProgress starts it later.
		positionIntervalMs = (intervalMs < 500) ? 500 : intervalMs;
		startPositionTimer();
	}

	/**
	 * Disable callback timer for current playback position
	 * 
	 * @return None
	 */
	@JavascriptInterface
	public void disableNotifiyPlayingPosTimer() {
		// A zero interval also stops later start calls from creating a timer.
		positionIntervalMs = 0;
		stopPositionTimer();
	}

	final void startPositionTimer() {
		// Only one timer exists at a time; a second start while one is scheduled does nothing. The
		// task runs on the Timer thread, first right away and then every positionIntervalMs.
		if (positionTimer == null && positionIntervalMs != 0 && isPlaying()) {
			previousTime = System.currentTimeMillis();
			positionTimer = new Timer("AudioPlayer NotifiyPlayingPosTimer");
			positionTimer.schedule(new TimerTask() {
				@Override
				public final void run() {
					if (!released) {
						int tempPosition = getCurrentPos();
						long currentTime = System.currentTimeMillis();
						Logger.log("d", TAG, "onTimerNotifiyPlayingPos(): currentTime = " + currentTime);
						// When the service reports 0 during steady playback, the position is
						// estimated from wall time. For example, with lastPosition 4000 and 500 ms
						// elapsed the result is 4500, capped at getTotalDuration() if that is
						// smaller.
						if ((status == STATUS_PLAYLING) && !buffering && !seeking && tempPosition == 0) {
							Logger.log("d", TAG, "onTimerNotifiyPlayingPos(): tempPosition==0 mPreviousTime = " + previousTime);
							tempPosition = lastPosition + (int) (currentTime - previousTime);
							if (getTotalDuration() < tempPosition)
								tempPosition = getTotalDuration();
						}
						previousTime = currentTime;
						lastPosition = tempPosition;

						String[] arglist = {String.valueOf(lastPosition),
						String.valueOf(getTotalDuration())};
						HufHost.callJSFunction(host, "huf.pal.AudioPlayer.onTimerNotifiyPlayingPos", arglist);
					}
				}
			}, 0, positionIntervalMs);
		}
	}

	final void stopPositionTimer() {
		if (positionTimer != null) {
			// The field is cleared so that startPositionTimer can create a fresh Timer, because a
			// cancelled Timer cannot be scheduled again.
			positionTimer.cancel();
			positionTimer = null;
		}
	}

	private int setPlayIndex(int value) {
		int previous = playIndex;

		// Out-of-range values become -1. With a playlist of 3, setPlayIndex(5) gives -1, and JS is
		// notified only when the stored index actually changes.
		if (value < 0 || value >= playlist.size()) {
			playIndex = -1;
		} else {
			playIndex = value;
		}

		if (previous != playIndex) {
			onPlayIndexChange(playIndex);
		}

		return playIndex;
	}

	private String setStatus(String value) {
		String previous = status;

		status = value;

		// The reference comparison means setting the same constant again sends no onStatusChange.
		if (previous != status)
			onStatusChange(status);

		return status;
	}

	/**
	 * Set playback uri list
	 * 
	 * @param uri
	 *            Set the uri list for playback
	 * @return None
	 */
	@JavascriptInterface
	public void setUriList(String[] uri) {
		// Replacing the list stops any running playback and resets the index to -1 first.
		resetPlaylist();

		for (int i = 0; i < uri.length; i++) {
			if ("".equals(uri[i]))
				continue;

			// Each entry must have at least four '*'-separated fields; a fifth becomes the extra
			// value, which doPlay uses as the local file path. The second and third fields are
			// passed to StreamInfo in swapped order. For example, "a*b*c*d" gives extra "".
			String[] tokens = uri[i].split("\\*");
			StreamInfo stream = null;
			if (tokens.length == 4) {
				stream = new StreamInfo(tokens[0], tokens[2], tokens[1], tokens[3], "");
			} else
				// with extra
			{
				stream = new StreamInfo(tokens[0], tokens[2], tokens[1], tokens[3], tokens[4]);
			}

			playlist.add(stream);
			if (playlist.size() > 0) {
				if (playIndex == -1) {
					setPlayIndex(0);
				}
			}
		}

		// This leaves the first item selected; it is a no-op here when the loop has already set
		// index 0.
		if (!playlist.isEmpty()) {
			setPlayIndex(0);
		}
	}

	private boolean resetPlaylist() {
		if (isRunning())
			stop();

		setPlayIndex(-1);
		playlist.clear();
		return true;
	}

	private String resolveUri(int index) {
		String noUri = "";

		// An out-of-range index yields the empty string, which doPlay treats as nothing to play.
		if (index < 0 || index >= playlist.size()) {
			return noUri;
		}
		StreamInfo channelStream = (StreamInfo) playlist.get(index);
		// Entries titled "cloud_device" are looked up through CacheManager by type and uri; the
		// entry's name is used when no cached URL exists, and directly for all other titles.
		if (channelStream.title.equals("cloud_device")) {
			String url = CacheManager.getUrl(host, channelStream.type, channelStream.uri);
			if (url == null)
				return channelStream.name;
			return url;
		}
		return channelStream.name;
	}

	/**
	 * Get current playback uri
	 * 
	 * @return The uri of current playback
	 */
	@JavascriptInterface
	public String getPlayingUri() {
		return resolveUri(playIndex);
	}

	/**
	 * Get current playback status
	 * 
	 * @return The playback status
	 */
	@JavascriptInterface
	public String getCurStatus() {
		return status;
	}

	/**
	 * Request whether current playback is playing or paused
	 * 
	 * @return ture for is playing or paused
	 */
	@JavascriptInterface
	public boolean isRunning() {
		// Preparing, Prepared to start and Stopped all count as not running, so doPlay may begin a
		// new track while a previous one is still preparing.
		return (status == STATUS_PLAYLING || status == STATUS_PAUSED);
	}

	private boolean isPlaying() {
		return (status == STATUS_PLAYLING);
	}

	private void sendPauseBroadcast2() {
		Log.v(TAG, "sendPauseBroadcast()");
		// Sends a pause command to other music apps and takes music-stream focus. resumeAfterFocus
		// is cleared so that an earlier focus loss cannot auto-resume over this new start.
		host.sendBroadcast(pauseIntent);

		audioManager.requestAudioFocus(this, 
		AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		resumeAfterFocus = false;
	}

	/**
	 * Request to play the current item of the playback uri list
	 * 
	 * @return ture for accepted play
	 */
	@JavascriptInterface
	public boolean play() {
		return play(playIndex);
	}

	/**
	 * Request to play current playback uri list from specific index
	 * 
	 * @param index
	 *            Playback uri list index
	 * @return ture for accepted play
	 */
	@JavascriptInterface
	public boolean play(final int index) {
		boolean ret = true;

		// The return value reflects startPlayback only when storage permission is already held;
		// while permission is being requested, true is returned before any playback attempt.
		if (PermissionHelper.hasPermission(PermissionType.STORAGE, host)) {
			ret = startPlayback(index);
		} else {
			PermissionHelper.requestPermissions2(new PermissionType[] { PermissionType.STORAGE }, new PermissionCallback() {
				@Override
				public void onPermissionResult(boolean shouldShowRequestPermissionRationale) {
					boolean hasPermission = PermissionHelper.hasPermission(PermissionType.STORAGE, host);
					// When the user must go to settings, the same runnable is registered as the
					// activity-result listener and as the dialog action; startPlayback clears that
					// listener first so it runs once.
					if (shouldShowRequestPermissionRationale && !hasPermission) {
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								startPlayback(index);
							}
						};
						host.setOnActivityResultListener(runnable);
						host.showGoToSettingsDialog(PermissionType.STORAGE, runnable);
					} else {
						startPlayback(index);
					}
				}

				@Override
				public void onPermissionGranted() {
					startPlayback(index);
				}
			}, host);
		}

		return ret;
	}

	final boolean startPlayback(final int index) {
		host.setOnActivityResultListener(null);

		// Call-state listening is registered only with phone-state permission. Repeated plays
		// reuse the same listener and manager.
		if (PermissionHelper.hasPermission(PermissionType.PHONE_STATE, host)) {
			if (phoneListener == null) {
				phoneListener = new CallStateListener(this);
			}
			if (telephonyManager == null) {
				telephonyManager = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
			}
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		// On API 16 and above, doPlay is posted to the UI thread and true is returned before it
		// runs, so its own failures reach JS only through onPlaybackError.
		if (Build.VERSION.SDK_INT >= 16) {
			HufHost.runOnUiThread(host, new Runnable() {
				@Override
				public final void run() {
					doPlay(index);
				}
			});
			return true;
		} else {
			return doPlay(index);
		}
	}

	final boolean doPlay(int index) {
		boolean ret = true;

		buffering = false;
		seeking = false;
		String uri = "";
		// A running track must be stopped first; play() on a playing or paused player returns
		// false.
		if (playlist.isEmpty() || isRunning()) {
			return false;
		} else {
			uri = resolveUri(index);
			Long mediaId = MediaStoreUtils.getMediaId2(this.host.getContentResolver(), uri);
			NewMediaTracker.getInstance(this.host).removeNewTagAsync(mediaId, null, 2);
			FlurryLogger.logMediaEvent(mediaId.longValue(), "[Playback]Audio");
		}

		String originalUri = "";
		if (index >= 0 && index < playlist.size()) {
			StreamInfo stream = (StreamInfo) playlist.get(index);
			originalUri = stream.extra;
		}
		boolean valideExt = true;

		// The extension comes from the entry's extra field, not from the resolved uri.
		String fileExt = MediaUtils.getExtension(originalUri);

		fileExt = fileExt.toLowerCase();

		ApplicationPreferences appPref = ApplicationPreferences.getInstance(App.getAppContext());
		// When extra formats are not supported, an extension found in the comma-separated list is
		// rejected. For example, the list "ape,dsf" with "Song.APE" gives "ape", which is rejected
		// and fails the playback through handleError.
		if (appPref != null && !appPref.getIsSupportExtraFormat()) {
			String support_format = appPref.getMusicExtraFormat();
			// The extension is compared with each entry of the comma-separated list.
			if ((support_format != null) && (support_format.length() > 0) && (Arrays.asList(support_format.split(",")).contains(fileExt))) {
				valideExt = false;
			}
		}

		// Extra formats are rejected when the preferences do not support them.
		if (valideExt == false) {
			handleError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			ret = false;
		} else {

			if (index >= 0 && index < playlist.size()) {
				StreamInfo streamInfo = (StreamInfo) (playlist.get(index));
				dlnaPlayback = streamInfo.title.equals("remote");
			} else {
				dlnaPlayback = false;
			}

			httpPlayback = uri.startsWith("http");

			try {
				// Local files choose an engine through selectEngine. DLNA and http sources always
				// call setUseCustomEngine(false). Exceptions here are logged and playback still
				// goes on.
				if (!dlnaPlayback && !httpPlayback) {
					boolean hasCodec = true;
					if (Build.VERSION.SDK_INT < 16) {
						hasCodec = false;
					} else {
						String ext = MediaUtils.getExtension(originalUri).toLowerCase();
						// These formats are checked against their media info first.
						switch (ext) {
							case "xmf":
							case "mxmf":
							case "rtttl":
							case "rtx":
							case "ota":
							case "imy":
							case "midi":
							case "mid":
							case "smf":
							case "wav":
							case "wma":
							case "mka":
								ContentValues contentValues = com.torletro.media.CLMediaInfo.parse(originalUri);
								boolean isMIDI = false;
								boolean isWmaCodec = false;
								boolean isWavCodec = false;
								boolean isMKVCodec = false;
								boolean probeFile = true;
								// An entry with no mime_type is probed with no format flag set, so
								// hasCodec stays true whatever the probe returns.
								if (contentValues.containsKey("mime_type")) {
									String mimeType = contentValues.getAsString("mime_type");
		
									if (mimeType.contains("wav")) {
										isWavCodec = true;
									} else if (mimeType.contains("wma")) {
										isWmaCodec = true;
									} else if (mimeType.contains("midi") || mimeType.contains("imelody")) {
										isMIDI = true;
									} else if (mimeType.contains("x-matroska")) {
										isMKVCodec = true;
									}
		
									// MIDI-type files get false without probing. For other types,
									// a missing decoder name or one NativeCodecs cannot decode
									// gives true and skips the probe.
									if (isMIDI) {
										hasCodec = false;
										probeFile = false;
									} else {
										String decoder_workaround = MediaUtils.getDecoderName(originalUri);
										if (decoder_workaround == null || !NativeCodecs.canDecode(decoder_workaround)) {
									        hasCodec = true;
									        probeFile = false;
										}
									} 
								}
		
								// After a successful probe, specific codec details turn hasCodec
								// off. For example, a WAV at 96000 Hz gives false because 96000 >
								// 48000, and so do WMA lossless, WAV adpcm_ms and Matroska with a
								// WMA track.
								if (probeFile && MediaUtils.probeFile(App.getAppContext(), new File(originalUri)) > 0) {
									if (isWmaCodec) {
										if (contentValues.containsKey("audio_codec") && contentValues.getAsString("audio_codec").contains("lossless")) {
											hasCodec = false;
										}	
									} else if (isWavCodec) {
									    if (contentValues.containsKey("audio_codec") && contentValues.getAsString("audio_codec").contains("adpcm_ms")) {
											hasCodec = false;
									    } else if (contentValues.containsKey("sample_rate") && contentValues.getAsInteger("sample_rate") > 48000) {
									        hasCodec = false;
										}
								    } else if (isMKVCodec) {
										if ((contentValues.containsKey("audio_codec") && contentValues.getAsString("audio_codec").contains("wma"))) {
								         	hasCodec = false;
										}
									}
								}
								break;
							default:
								break;
						}
					}
					service.selectEngine(hasCodec);
				} else {
					service.setUseCustomEngine(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log("e", TAG, e.getLocalizedMessage());
			}

			// suppressNext must come before the broadcast so that this player's own receiver
			// ignores its own pause command.
			if (uri != "") {
				pauseReceiver.suppressNext();
				sendPauseBroadcast2();
				setStatus("Stopped");
				try {
					Logger.log("d", TAG, "play() uri = " +uri);
					// The equalizer is configured from the saved preset before createPlayer builds
					// the player.
					int euqalizerSetting = AudioPreferences.getInstance(host).getEuqalizerSetting();
					service.setEqualizerConfig(EqualizerPresets.getBandFrequencies(),
							EqualizerPresets.getPresetGains(euqalizerSetting),
							EqualizerPresets.getPreamp(euqalizerSetting)
											);

					service.createPlayer(dlnaPlayback);
					prepared = false;
					// Any setCancelPlayback(true) made before this call is cleared; only a cancel
					// made between here and onPrepared takes effect.
					cancelPlayback = false;

					if (uri.startsWith("http-cld://")) {
						// A cloud uri is first turned into a download URL. The request token built
						// from the current time is stored so that results from superseded requests
						// are dropped.
						final String token = MediaUtils.buildToken(new String[] {String.valueOf(System.currentTimeMillis())});
						pendingToken.set(token);
						final CloudManager cloudService = CloudManager.acquire((Context) host);
						cloudService.getDownloadUrl(uri.substring("http-cld://".length()), new ResultCallback2() {
							private String requestToken = token;
							@Override
							public void onFailure(Object error) {
								CloudException cloudException = (CloudException) error;
								cloudService.release();

								if (requestToken == pendingToken.get()) {
									String errorMsg = "Playback fail";
									// Two cloud error types get specific messages for JS; all
									// others report the generic "Playback fail".
									switch (cloudException.errorType) {
										case INVALID_ACCESS_TOKEN:
											errorMsg = "Invalid_Access_Token";
											break;
										case PATH_NOT_EXISTED:
											errorMsg = "Cloud_Path_Not_Exist";
											break;
										default:
											Log.v(TAG, "Unhandled cloud exception type: " + cloudException.errorType);
											break;
									}
									failPlayback(errorMsg);
								}
							}

							@Override
							public void onSuccess(Object downloadUrl) {
								final String uriString = (String) downloadUrl;
								cloudService.release();
								if (requestToken == pendingToken.get()) {
									Runnable runnable = new Runnable() {
										@Override
										public void run() {
											setDataSourceAndPrepare(Uri.parse(uriString));
										}
									};

									// The resolved URL is handed to the service on the UI thread,
									// matching the thread doPlay runs on.
									HufHost.runOnUiThread(host, runnable);
								}
							}
						});
					} else {
						setDataSourceAndPrepare(Uri.parse(uri));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.log("e", TAG, e.getLocalizedMessage());
					ret = false;
				}

				// The index is updated even when starting failed, so JS sees which item failed
				// before onPlaybackError is sent.
				setPlayIndex(index);

				if (ret == false)
					failPlayback("Playback fail");
			} else
				ret = false;
		}
		return ret;
	}

	private void setDataSourceAndPrepare(Uri uri) {
		try {
			// preparing is set before the service call so that failPlayback resets the status if
			// this fails. prepared becomes true only later, in onPrepared.
			preparing = true;
			service.setDataSource(uri);
			setStatus("Preparing");
		} catch (Exception e) {
			Log.e(TAG, "Failed to setDataSource or to prepare: " + uri.toString(), e);
			prepared = false;
			setStatus("Stopped");
			handleError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Request to pause the current playback
	 * 
	 * @return ture for accepted pause
	 */
	@JavascriptInterface
	public boolean pause() {
		boolean ret = true;

		// Only a Playing track can be paused. The timer stops first so that no position tick
		// reports during the pause.
		if (playlist.isEmpty() || !isPlaying()) {
			ret = false;
		} else {
			stopPositionTimer();
			try {
				service.pause();
				// Passing false keeps the notification visible while paused.
				stopForegroundNotification(false);
			} catch (Exception e) {
				Log.e(TAG, "pause", e);
			}
			setStatus(STATUS_PAUSED);
		}

		return ret;
	}

	/**
	 * Request to resume playback after pause
	 * 
	 * @return ture for accepted resume
	 */
	@JavascriptInterface
	public boolean resume() {
		boolean ret = true;

		// Only a Paused track resumes. The service restart happens inside
		// startForegroundNotification, and status must be Playing before the timer can start.
		if (playlist.isEmpty() || (status != STATUS_PAUSED)) {
			ret = false;
		} else {
			pauseReceiver.suppressNext();

			sendPauseBroadcast2();
			startForegroundNotification();
			setStatus(STATUS_PLAYLING);
			startPositionTimer();
		}
		return ret;
	}

	/**
	 * Request to stop the current playback
	 * 
	 * @return ture for accepted stop
	 */
	@JavascriptInterface
	public boolean stop() {
		boolean ret = true;
		// The notification is handled even when nothing is running, so stop() can clear a leftover
		// notification while still returning false.
		stopNotificationForground();

		if (playlist.isEmpty() || !isRunning()) {
			ret = false;
		} else {
			stopPositionTimer();
			stopPlayer();
			setStatus("Stopped");
		}

		return ret;
	}

	/**
	 * Stop the foreground notification unless it should be kept
	 * 
	 * @return None
	 */
	@JavascriptInterface
	public void stopNotificationForground() {
		// The notification is kept when setKeepNotification(true) was called; otherwise it is
		// removed.
		stopForegroundNotification(!MediaNotification.active);
	}

	/**
	 * Request to seek playback to specific position
	 * 
	 * @param time
	 *            The specific playback position
	 * @return ture for accepted seek
	 */
	@JavascriptInterface
	public boolean seek(int time) {
		boolean ret = true;

		// Seeks are refused until preparation completes and outside the range [0, duration). For
		// example, with a duration of 180000, seek(180000) returns false.
		if (status == "Stopped" || preparing || !prepared || time < 0 || time >= getTotalDuration())
			ret = false;
		else {
			String uri = getPlayingUri();
			boolean isHttpUri = uri.startsWith("http");
			if (isHttpUri) {
				seekTarget = time;
				stopPositionTimer();
			}

			// seeking stays true until onSeekComplete clears it, which suspends the zero-position
			// extrapolation meanwhile.
			seeking = true;
			seekPlayer(time);
		}

		return ret;
	}

	/**
	 * Get current playback media duration
	 * 
	 * @return Duration value is milliseconds
	 */
	@JavascriptInterface
	public int getTotalDuration() {
		// Returns 0 until onPrepared has run, which also makes seek() refuse any time.
		if (!prepared)
			return 0;
		else
			return fetchDuration();
	}

	/**
	 * Get current playback position
	 * 
	 * @return Position value is milliseconds
	 */
	@JavascriptInterface
	public int getCurrentPos() {
		int ret = 0;

		if (prepared) {
			int result = 0;
			try {
				result = service.getPosition();
			} catch (Exception e) {
				Log.e(TAG, "getCurrentPosition", e);
			}

			// Negative service values and remote exceptions both yield 0.
			if (result >= 0) {
				ret = result;
			}
		}

		return ret;
	}

	@JavascriptInterface
	public void setVolumeRate(int value) {
		// Any integer of 1 or more clamps to full volume, so integer callers can only choose mute
		// or maximum.
		setVolumeRate((float) value);
	}

	@JavascriptInterface
	public void setVolumeRate(double value) {
		setVolumeRate((float) value);
	}

	@JavascriptInterface
	public void setVolumeRate(float value) {
		if (value < 0.0f) {
			value = 0.0f;
		} else if (value > 1.0f) {
			value = 1.0f;
		}

		// The rate maps to a volume index by truncation, and the volume then moves one step at a
		// time. For example, with max 15 and rate 0.5 the target is 7; from current 10 that means
		// three lower steps. JS is sent the clamped rate, not the index reached.
		int target = (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value);
		int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int dir = (target > current) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;

		for (int i = 0; i < Math.abs(target - current); ++i) {
			audioManager.adjustSuggestedStreamVolume(dir, AudioManager.STREAM_MUSIC, 0);
		}

		onVolumeChange(value);
	}

	public void setVolumeIndexOffset(int steps, int direction) {
		// direction is passed straight to AudioManager as an adjust constant; zero or negative
		// steps do nothing.
		for (int i = 0; i < steps; i++) {
			audioManager.adjustSuggestedStreamVolume(direction, AudioManager.STREAM_MUSIC, 0);
		}
	}
	
	@JavascriptInterface
	public int getVolumeLevel() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@JavascriptInterface
	public int getMaxVolumeLevel() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Specify playback cancel behavior
	 * 
	 * @param cancel
	 *            For true case, it will stop the playback once prepared.
	 * @return always true
	 */
	@JavascriptInterface
	public boolean setCancelPlayback(boolean cancel) {
		// doPlay clears this flag, so a cancel only applies to a play already under way.
		this.cancelPlayback = cancel;
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.d(TAG, "AudioManager AUDIOFOCUS_GAIN");
				// Gain resumes only playback that a focus loss paused. Calling resume() also
				// clears the flag through sendPauseBroadcast2.
				if (!isPlaying() && resumeAfterFocus) {
					resume();
					resumeAfterFocus = false;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS");
				if (isPlaying()) {
					pause();
					resumeAfterFocus = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS_TRANSIENT");
				if (isPlaying()) {
					pause();
					resumeAfterFocus = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Ducking is ignored, so playback continues at full volume.
				Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				break;
		}
	}

	private int fetchDuration() {
		int result = 0;
		try {
			// Remote failures give a duration of 0.
			result = service.getDuration();
		} catch (Exception e) {
			Log.e(TAG, "getDuration", e);
		}
		return result;
	}

	final void startForegroundNotification() {
		try {
			// Playback is started before foreground mode. If start() throws, the notification is
			// not shown either.
			service.start();

			Log.v(TAG, "startForeground");
			try {
				service.startForeground(1357, 
				MediaNotification.getNotification2(host));
			} catch (Exception e) {
				Log.e(TAG, "startForeground", e);
			}
		} catch (Exception e) {
			Log.e(TAG, "start", e);
		}
	}

	/**
	 * Enable system to forcefully show the notification for background playback
	 * 
	 * @param value
	 *            For true case, notification will be always shown
	 * @return None
	 */
	@JavascriptInterface
	public void setKeepNotification(boolean value) {
		// Read by stopNotificationForground when deciding whether stop() removes the notification.
		MediaNotification.active = value;
	}

	/**
	 * Update notification for background playback
	 * 
	 * @param isPlay
	 *            Playing state shown in the notification
	 * @return None
	 */
	@JavascriptInterface
	public void updatePlayPauseNotification(boolean isPlay) {
		MediaNotification.updateNotification(host, isPlay);
	}

	final void stopPlayer() {
		try {
			// Failures are logged and not rethrown, so callers go on to update status as if the
			// stop succeeded.
			service.stop();
		} catch (Exception e) {
			Log.e(TAG, "stop", e);
		}
	}

	final void seekPlayer(int pos) {
		try {
			// A failed seek is only logged, so seeking set by seek() stays true until a later
			// onSeekComplete.
			service.seekTo(pos);
		} catch (Exception e) {
			Log.e(TAG, "seekTo", e);
		}
	}

	private void stopForegroundNotification(boolean removeNotification) {
		Log.v(TAG, "stopForeground " + removeNotification);
		try {
			service.stopForeground(removeNotification);
		} catch (Exception e) {
			Log.e(TAG, "stopForeground", e);
		}
	}

	public String[] getEqualizerPresetList() {
		return EqualizerPresets.getPresetNames(host);
	}

	public void setEqualizerPreset(int preset, boolean immediate) {
		try {
			// immediate is passed through to the service with the preset's band gains and preamp.
			service.setEqualizer(EqualizerPresets.getBandFrequencies(),
					EqualizerPresets.getPresetGains(preset),
					EqualizerPresets.getPreamp(preset),
					immediate);
		} catch (RemoteException e) {
			Log.e(TAG, "setEqualizerPreset fail", e);
		}
	}

	public boolean isDLNAPlayback() {
		// Updated by each doPlay: true when the played entry's title was "remote".
		return dlnaPlayback;
	}

	public boolean isHttpPlayback() {
		// True when the uri resolved for the last doPlay starts with "http", which also covers
		// https and the http-cld cloud scheme.
		return httpPlayback;
	}
}
