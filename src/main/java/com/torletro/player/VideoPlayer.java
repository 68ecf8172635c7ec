/*
 * Drives one video view through a CLMediaPlayerWrapper. openVideo checks the path, resets the seek
 * state, and either fetches a cloud item into the cache first (CloudVideoCallback, then
 * CloudFileCallback) or calls openUri at once, which sets decoder flags and posts
 * OpenVideoRunnable to the UI thread. The wrapper then calls the listener methods here, which
 * update curState under stateLock and forward events to PlayerCallbacks. A seek stores its target
 * in seekTarget and lastPosition, and checkSeekPosition decides when it has landed. Callbacks
 * whose mp is not the current mediaPlayer are dropped.
 */
package com.torletro.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torletro.huf4android.App;
import com.torletro.layout.VideoPlayerController;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.CLTimedTextDriver;
import com.torletro.media.Config;
import com.torletro.media.InsufficientLicenseException;
import com.torletro.media.video.CLVideoView;
import com.torletro.mediacloud.CloudManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse2.RelayErrorListener;
import com.torletro.spark.browse2.RelayServer;
import com.torletro.spark.download.DownloadManager;
import com.torletro.util.FlurryLogger;
import com.torletro.util.GaEventTracker;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.MediaUtils;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.DeviceProfile;
import com.torletro.wonton.NewMediaTracker;
import com.torletro.wonton.VideoPositionPreferences;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class VideoPlayer implements 
CLMediaPlayerWrapper.OnBufferingUpdateListener,
CLMediaPlayerWrapper.OnCompletionListener,
CLMediaPlayerWrapper.OnErrorListener,
CLMediaPlayerWrapper.OnExtraInfoListener,
CLMediaPlayerWrapper.OnInfoListener,
CLMediaPlayerWrapper.OnPreparedListener,
CLMediaPlayerWrapper.OnSeekCompleteListener,
CLMediaPlayerWrapper.OnVideoSizeChangedListener,
RelayErrorListener {
    /**
     * Set only while a VR video is open. releaseResources removes it from the layout and clears
     * it.
     */
    VrVideoView vrVideoView;
    private final String logTag = "VideoPlayer";
    /**
     * Created on the thread that builds the player, so relay errors posted by onError2 run on that
     * thread's looper.
     */
    Handler handler = new Handler();
    public VideoPlayerController controller = null;
    public CLVideoView videoView = null;
    public CLMediaPlayerWrapper mediaPlayer = null;
    public AudioManager audioManager = null;
    public PlayerCallbacks listener = null;
    /**
     * Exists only for the ANDROID_PLAYER engine. OpenVideoTask queues opens on it instead of
     * calling openVideo directly.
     */
    public CommandThread engineThread = null;

    /**
     * Stays -1 until the first positive size arrives through onVideoSizeChanged.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;

    String videoPath = null;
    String filePath = null;
    String fileDir = null;
    PlayerState curState = PlayerState.IDLE;
    boolean prepared = false;
    public boolean errored = false;
    boolean buffering = false;
    /**
     * True from an open with a start time of zero or more until that seek completes. Meanwhile
     * getCurrentPosition reports lastPosition and releaseResources keeps it.
     */
    boolean seekPending = false;
    boolean seeking = false;
    boolean endReached = false;
    private boolean ready = false;
    /**
     * -1 means no seek is tracked. checkSeekPosition and SeekCheckRunnable both stop on that
     * value.
     */
    int seekTarget = -1;
    long startTime = 0;
    /**
     * The position reported to callers. seekTo sets it to the target at once, and completion and a
     * non-saving stop reset it to 0.
     */
    int lastPosition = 0;
    public int duration = 0;
    int bufferPercent = 0;
    String infoState = "UNKNOWN";
    public DebugTextViews cloudCallback = null;

    public boolean debugLog = false;
    /**
     * Guards logEntries, which keeps at most 10000 debug lines and drops the oldest first.
     */
    Object logLock = new Object();
    public ArrayList logEntries = new ArrayList();
    public long logStartTime = 0;
    public String lastMessage = "";
    private Thread seekThread = null;
    private ProgressThread positionThread = null;
    /**
     * Holds the key of the cloud open in progress. Callbacks compare their token to it by
     * reference, so each new cloud open makes older callbacks stale.
     */
    AtomicReference pendingCloudPath = new AtomicReference();
    /**
     * Key of the cloud download still running, so stopVideo or a later cloud open can cancel it.
     * It is cleared when the download ends.
     */
    AtomicReference cloudCacheKey = new AtomicReference();
    /**
     * Guards curState only; listener calls are made after it is released.
     */
    private Object stateLock = new Object();
    public Uri dataUri = null;
    public String dataHeader = "";
    /**
     * Set after one corrective re-seek, so a second large jump is not corrected again.
     */
    boolean retrySeek = false;
    /**
     * While paused, a position up to seekTolerance ms short of the target counts as reached; while
     * playing, the position must be that far past it. A gap above seekThreshold ms counts as a
     * jump worth seeking again.
     */
    int seekTolerance = 100;
    int seekThreshold = 3000;
    final CLMediaPlayerWrapper.Engine engine;

    public VideoPlayer(final VideoPlayerController c, final CLMediaPlayerWrapper.Engine engine) {
        controller = c;
        this.engine = engine;
        // Only the Android engine gets a CommandThread, which is started here.
        if (this.engine == CLMediaPlayerWrapper.Engine.ANDROID_PLAYER) {
            engineThread = new CommandThread(this);
            engineThread.start();
        }

        audioManager = (AudioManager) controller.getSystemService(Context.AUDIO_SERVICE);
    }
    
    /**
     * Does nothing unless debugLog is set. Each entry is prefixed with the ms since logStartTime,
     * e.g. "1520 - openVideo".
     */
    void logDebug(final String message) {
        if (!debugLog) return;
        final String tag = "[DEBUG] ";
        synchronized (logLock) {
            if (logEntries.size() >= 10000)
                logEntries.remove(0);

            long elapsed = System.currentTimeMillis() - logStartTime;
            final String msg = elapsed + " - " + message;
            logEntries.add(msg);
            Log.d(logTag, tag + msg);
        }
    }

    public final PlayerState setCurState(final PlayerState state) {
        final boolean changed;
        synchronized (stateLock) {
            changed = (state != curState);
            curState = state;
        }

        // The listener is told only of a real change, so setting PLAYING twice notifies once.
        if (listener != null && changed) {
            listener.onStateChanged(curState);
        }

        logDebug("setCurState: " + state);
        return curState;
    }

    public final PlayerState getCurState2() {
        synchronized (stateLock) {
            return curState;
        }
    }

    /**
     * Decides whether a tracked seek has landed, needs repeating, or should be left running. With
     * seekTarget 10000 while paused (direction -1), a position of 9950 reaches 10000 - 100 = 9900.
     * onSeekCompleted then clears seekTarget and seeking, and the checks below return. While
     * playing, the bar is 10100.
     */
    void checkSeekPosition(final int position) {
        final int direction = (getCurState2() == PlayerState.PLAYING) ? 1 : -1;

        if (position >= seekTarget + seekTolerance * direction) {
            retrySeek = false;
            onSeekCompleted(mediaPlayer);
        }

        // Reached when the seek has not landed. A position of 20000 against a target of 10000 is
        // 10000 ms off, over seekThreshold 3000, so the seek is issued once more, and retrySeek
        // blocks a further retry.
        final int oldSeekTarget = seekTarget;
        final boolean seekAgainReady = (seeking && oldSeekTarget > 0);
        final int relativeShift = Math.abs(position - oldSeekTarget);
        final boolean shiftTooLarge = (position > seekTolerance && !retrySeek && relativeShift > seekThreshold);

        // A jump is retried. Otherwise the method returns while a seek is still marked as running
        // or once none is tracked. A target left with seeking false falls through and is sought
        // again.
        if (seekAgainReady && shiftTooLarge) {
            Log.i(logTag, "checkseek: seekagain...");
            retrySeek = true;
            seeking = false;
        } else if (seekTarget < 0 || seeking) // done with this seek or not seeking for now
            return;

        Log.i(logTag, "checkSeek:" + position);

        // Both branches repeat the seek with checking left on. Only devices that DeviceProfile
        // does not mark for the workaround also show buffering.
        if (DeviceProfile.isWorkaroundDevice()) {
            lastPosition = seekTarget;
            seekTo(seekTarget, false);
        } else {
            lastPosition = seekTarget;
            seekTo(seekTarget, false);
            onBufferingStateChanged(true);
        }
    }

    /**
     * Entry point for each new file, called directly or from the CommandThread. It refuses to act
     * after DESTROY or without a videoPath.
     */
    final synchronized void openVideo(
            final String videoPath,
            final String fPath,
            final int seekMSec,
            final String dataHeader) {
        if (getCurState2() == PlayerState.DESTROY) {
            Log.e(logTag, "openVideo: getCurState() == STATE.DESTROY");
            return;
        }
        if (videoPath == null) {
            Log.e(logTag, "openVideo: no videoPath");

            return;
        }

        // The playback event is logged before the format check, so it is logged even for a file
        // refused below.
        final Long mediaId = MediaStoreUtils.getMediaId2(controller.getContentResolver(), videoPath);
        NewMediaTracker.getInstance(controller).removeNewTagAsync(mediaId, null, 3);
        FlurryLogger.logMediaEvent(mediaId.longValue(), "[Playback]Video");
        final String fileName = MediaUtils.getFileExtension(fPath).toLowerCase();
        boolean isSupportExtension = true;
        final ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        String videoExtraFormat;
        // Extensions listed in the extra-format preference are refused unless extra formats are
        // enabled. The check compares the extension with each entry of the comma-separated list.
        if (pref != null && !pref.getIsSupportExtraFormat() &&
                (videoExtraFormat = pref.getVideoExtraFormat()) != null &&
                videoExtraFormat.length() > 0 &&
                Arrays.asList(videoExtraFormat.split(",")).contains(fileName))
            isSupportExtension = false;

        // With extra formats off and a list of "mkv,ts", an extension of "MKV" becomes "mkv" and
        // the file is refused with error 1 before anything is released.
        if (!isSupportExtension) {
            onError(mediaPlayer, 1, 0);
            return;
        }

        // Registers this player for relay failures, which arrive through onError2.
        RelayServer.getInstance().setErrorListener(this);

        logDebug("openVideo");
        buffering = false;
        seeking = false;
        // A negative seekMSec means no pending seek. Any other value, including 0, is kept in
        // seekTarget, and lastPosition survives the release below.
        seekPending = (seekMSec < 0) ? false : true;
        seekTarget = seekMSec;
        this.videoPath = videoPath;
        filePath = fPath;
        // Keeps the folder part of the path including the slash, e.g. "/sdcard/Movies/a.mkv" gives
        // "/sdcard/Movies/". A path with no slash gives "".
        fileDir = filePath.substring(0, this.filePath.lastIndexOf('/') + 1);

        // The previous file's VR view, seek checker and player are released before either branch
        // starts the new open.
        releaseResources();
        if (filePath.startsWith("http-cld://")) {
            final String pendingRequest = MediaUtils.makeKey(new String[]{String.valueOf(System.currentTimeMillis())});
            pendingCloudPath.set(pendingRequest);

            final CloudManager cloudManager = CloudManager.acquire(controller);
            cloudManager.downloadFile(filePath.substring(11), false, new CloudVideoCallback(this, pendingRequest, cloudManager));
        } else {
            // A path naming an existing file becomes a file URI; anything else is parsed as a URI
            // as written.
            final Uri uri = isLocalFile() ? Uri.fromFile(new File(filePath)) : Uri.parse(filePath);
            openUri(uri, dataHeader);
        }
    }

    /**
     * True only when filePath names an existing regular file, not a folder or a stream address.
     */
    final boolean isLocalFile() {
        final File f = new File(filePath);
        return (f.exists() && f.isFile());
    }

    /**
     * Sets the global decoder flags from the core's settings, then posts the open to the UI
     * thread. CloudFileCallback also calls this with the cached file.
     */
    public final void openUri(final Uri uri, final String dataHeader) {
        //set DTS value
        if (controller.getHufPalCore().isEnabledDTSDecoder()) {
            Config.HAVE_DTS = true;
        } else {
            // When the DTS decoder is not enabled, the video preferences decide. With no
            // preference object, the flag keeps its earlier value.
            final VideoPositionPreferences videoPlayerOption = (VideoPositionPreferences) controller.getJavaScriptInterface("HUFPREFERENCESVIDEO");
            if (videoPlayerOption != null)
                Config.HAVE_DTS = videoPlayerOption.isDTSEnable();
        }
        //set AC3 value
        if (controller.getHufPalCore().isEnabledAC3Decoder()) {
            Config.HAVE_AC3 = true;
        } else {
            Config.HAVE_AC3 = false;
        }
        //set EAC3 value
        if (controller.getHufPalCore().isEnabledEAC3Decoder()) {
            Config.HAVE_EAC3 = true;
        } else {
            Config.HAVE_EAC3 = false;
        }
        //disable Equalizer
        Config.HAVE_EQUALIZER = false;
        controller.runOnUiThread(new OpenVideoRunnable(this, uri, dataHeader));
    }

    /**
     * "CL-Content-Type=video/mp4,CL-DURATION=3600000000" gives two entries. The duration divided
     * by 1000000 is 3600, which is over 1800, so "more than 30min" is sent. Pairs without "=" are
     * skipped, and "a=b=c" stores only "b". A duration that is not a number is still stored; only
     * its event is skipped.
     */
    static Map parseDtcpHeader(final String dtcpHeader) {
        final String tag = "dtcpHeader: ";
        Log.i("VideoPlayer", tag + dtcpHeader);
        final Map map = new HashMap();
        final String[] tuple = dtcpHeader.split(",");

        for (final String pair : tuple) {
            final String[] keyVal = pair.split("=");
            if (keyVal.length >= 2) {
                if (keyVal[0].equals("CL-Content-Type"))
                    GaEventTracker.sendEvent("video player", "mime type", keyVal[1]);
                if (keyVal[0].equals("CL-DURATION")) {
                    try {
                        final long videoDuration = Long.parseLong(keyVal[1]) / 1000000L;
                        if (videoDuration > 1800)
                            GaEventTracker.sendEvent("video player", "video duration", "more than 30min");
                        else
                            GaEventTracker.sendEvent("video player", "video duration", "less than 30min");
                    } catch (NumberFormatException exception) {
                    }
                }
                map.put(keyVal[0], keyVal[1]);
            }
        }
        return map;
    }

    /**
     * Must run after mediaPlayer is set and before prepareAsync. It resets prepared and errored
     * and routes every wrapper callback to this object.
     */
    final synchronized void initMediaPlayer() {
        logDebug("initMediaPlayer");

        prepared = false;
        errored = false;

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnExtraInfoListener(this);
    }

    private synchronized void releaseResources() {
        Log.d(logTag, "release");

        if (vrVideoView != null) {
            final VrVideoView videoView = vrVideoView;
            if (videoView != null) {
                final RelativeLayout videoPlayerLayout = (RelativeLayout)
                        controller.findViewById(R.id.video_player_layout);
                if (videoPlayerLayout != null)
                    videoPlayerLayout.removeView(videoView);
            }
            vrVideoView = null;
        }

        // When an open carries a start position, lastPosition is kept, so getCurrentPosition
        // reports it until the seek completes.
        if (!seekPending)
            lastPosition = 0;

        // Stops a running seek checker so it does not act on the player about to be released.
        if (seekThread != null && seekThread.isAlive()) {
            restartSeekCheck(null);
            seekThread = null;
        }

        releaseMediaPlayer3();
    }

    /**
     * Called with null, it stops the checker: clearing seeking ends its loop, the thread gets up
     * to 300 ms to finish, and then it is interrupted. Called with a wrapper, it stops and waits
     * for any running checker, then starts a new SeekCheckRunnable that polls that wrapper.
     */
    private void restartSeekCheck(final CLMediaPlayerWrapper caller) {
        if (caller == null) {
            seeking = false;
            try {
                if (seekThread != null && seekThread.isAlive())
                    seekThread.join(300); // 300ms
                if (seekThread.isAlive())
                    seekThread.interrupt();
            } catch (InterruptedException e) {
            }
        } else {
            if (seekThread != null && seekThread.isAlive()) // seeking again
            {
                seeking = false;
                try {
                    seekThread.join();
                } catch (InterruptedException e) {
                }
            }

            seekThread = new Thread(new SeekCheckRunnable(this, caller));
            seekThread.start();
        }
    }

    @TargetApi(10)
    public final void captureVideoFrame(final long msec, final String fileName) {
        // Negative times are ignored, which also ends FrameCaptureTask's retries that step back
        // one second each time.
        if (msec >= 0) {
            final Thread captureVideoFrameThread = new Thread(new FrameCaptureTask(this, fileName, msec));
            captureVideoFrameThread.start();
        }
    }

    /**
     * Stops and releases the player and cancels any cloud download. With saveState false, the
     * resume point is saved first and lastPosition is reset; with true, lastPosition is left as it
     * was.
     */
    public final synchronized void stopVideo(final boolean saveState) {
        Log.i(logTag, "stopVideo");

        if (!saveState)
            controller.saveResumeInfo(filePath, duration, getCurrentPosition());

        // An errored player is not stopped or released here, so mediaPlayer stays set.
        if (mediaPlayer != null && !errored) {
            try {
                logDebug("stopVideo");
                stopUpdateCurrentPosition();
                if (!saveState)
                    lastPosition = 0;
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                setCurState(PlayerState.STOPPED);
            } catch (Exception e) {
                Log.e(logTag, "Fail to stop", e);
            }
        }

        // Cancels the tracked cloud download whether or not a player existed.
        if (cloudCacheKey.get() != null) {
            final DownloadManager downloadManager = DownloadManager.getInstance();
            downloadManager.cancel2((String) cloudCacheKey.get());
            downloadManager.release();
            cloudCacheKey.set(null);
        }
    }

    /**
     * Returns the stored lastPosition rather than asking the wrapper, and 0 without a prepared,
     * error-free player. While an open-time seek is pending, the target is returned even before
     * prepare.
     */
    public final int getCurrentPosition() {
        if (seekPending)
            return lastPosition;
        else if (mediaPlayer != null && prepared && !errored) {
            // A stall reported by the progress thread's watchdog raises error 10008. That marks
            // the player errored, so later calls return 0.
            if (positionThread != null && positionThread.watchdog != null && positionThread.watchdog.isStalled()) {
                onError(mediaPlayer, 10008, 0);
            }
            return lastPosition;
        }
        return 0;
    }

    /**
     * The target is reported at once through lastPosition. Wrapper exceptions are swallowed, so a
     * failed seek shows only when checkSeekPosition finds the position off. While playing, or when
     * fastSeekToBeCheck is true, no checker thread is started.
     */
    public final synchronized void seekTo(final int msec,
                                          final boolean fastSeekToBeCheck) {
        logDebug("seekTo:" + msec);
        // seeking is set even when there is no usable player.
        seeking = true;
        if (mediaPlayer != null && !errored) {
            lastPosition = msec;
            seekTarget = msec;

            try {
                mediaPlayer.seekTo(msec);
            } catch (Exception e) {
            }

            if (getCurState2() != PlayerState.PLAYING && !fastSeekToBeCheck)
                restartSeekCheck(mediaPlayer);
        }
    }

    /**
     * Keeps the same bookkeeping as seekTo but calls the wrapper's fastSeekTo and never starts a
     * checker.
     */
    public final synchronized void fastSeekTo(final int msec) {
        seeking = true;
        if (mediaPlayer != null && !errored) {
            lastPosition = msec;
            seekTarget = msec;

            try {
                mediaPlayer.fastSeekTo(msec);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called from checkSeekPosition once the position reaches the target. It is ignored for a
     * replaced wrapper or when no seek is marked as running. Setting seekTarget to -1 also ends
     * SeekCheckRunnable's loop.
     */
    private synchronized void onSeekCompleted(final CLMediaPlayerWrapper mp) {
        if (mediaPlayer != mp)
            return;
        if (seeking) {
            logDebug("seekToCompleted");
            Log.i(logTag, "seekToCompleted");
            seekTarget = -1;
            seekPending = false;
            seeking = false;
            if (listener != null)
                listener.onSeekComplete();
        }
    }

    @Override
    public final void onBufferingUpdate(final CLMediaPlayerWrapper mp,
                                  final int percent) {
        // Only stores the percent; nothing is forwarded to the listener.
        Log.d(logTag, "onBufferingUpdate " + percent);
        logDebug("onBufferingUpdate " + percent);
        bufferPercent = percent;
    }

    void onBufferingStateChanged(final boolean isBuffering) {
        // SeekCheckRunnable ends each seek check by passing false here.
        Log.d(logTag, "onBufferingStateChanged: " + isBuffering);
        logDebug("onBufferingStateChanged: buffering: " + isBuffering);
        buffering = isBuffering;
        if (listener != null)
            listener.onBufferingChanged(buffering);
    }

    @Override
    public final boolean onInfo(final CLMediaPlayerWrapper mp, final int what, final int extra) {
        Log.d(logTag, "onInfo what:" + what + " extra:" + extra);
        logDebug("onInfo what:" + what + " extra:" + extra);
        // 701 and 702 only set infoState, and 5203 passes extra to the listener as the audio
        // stream. The method returns false in every case.
        switch (what) {
            case 701:
                infoState = "START";
                break;
            case 702:
                infoState = "END";
                break;
            case 5203:
                if (listener != null)
                    listener.onAudioStreamChanged(extra);
                break;
        }
        return false;
    }

    @Override
    public final boolean onExtraInfo(final CLMediaPlayerWrapper mp, final int what, final int extra, final String message) {
        // Only 5207 is used: the codec name in message is sent as an analytics event, kind chosen
        // by extra.
        switch (what) {
            case 5207:
                // extra: 1 video 2 audio
                if (extra == 1)
                    GaEventTracker.sendEvent("codec", "video", message);
                else if (extra == 2)
                    GaEventTracker.sendEvent("codec", "audio", message);
                break;
        }
        return false;
    }

    @Override
    public final void onVideoSizeChanged(final CLMediaPlayerWrapper mp, final int width, final int height) {
        if (mediaPlayer != mp)
            return;

        // Zero or negative sizes are ignored, so the view keeps the last real size. The sizes are
        // reread from mp.
        if (width > 0 && height > 0) {
            Log.v(logTag, "onVideoSizeChanged " + width + " " + height);
            logDebug("onVideoSizeChanged " + width + " " + height);
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            applyVideoSize();
        }
    }

    /**
     * Flips between 0.0 and -2.0: a current value of 0.0 becomes -2.0, and anything else becomes
     * 0.0. The value set is returned.
     */
    public final double toggleCropToFill() {
        double aspectRatio = videoView.getDisplatAspectRatio() == 0.0 ? -2.0 : 0.0;
        videoView.setDisplayAspectRatio(aspectRatio);
        return aspectRatio;
    }

    public final void applyVideoSize() {
        // Before the first size report, both values are -1.
        videoView.setVideoSize(videoWidth, videoHeight);
    }

    @Override
    public final synchronized void onCompletion(final CLMediaPlayerWrapper mp) {
        // Also reached through seekToStopVideo. Progress updates stop and lastPosition is reset to
        // 0 before the state change, so listeners see position 0.
        if (mediaPlayer != mp)
            return;
        Log.v(logTag, "onCompletion");
        logDebug("onCompletion");
        stopUpdateCurrentPosition();
        lastPosition = 0;
        setCurState(PlayerState.PLAYBACK_COMPLETED);
        if (listener != null)
            listener.onCompletion();
    }

    @Override
    public final void onPrepared(CLMediaPlayerWrapper mp) {
        Log.d(logTag, "onPrepared");
        // Stale wrappers are ignored. The state listener hears PREPARED before prepared and
        // duration are set; onPrepared is called after both, and its exceptions are swallowed.
        if (mediaPlayer != mp)
            return;
        logDebug("onPrepared");
        setCurState(PlayerState.PREPARED);

        prepared = true;

        duration = mediaPlayer.getDuration();

        if (listener != null) {
            try {
                listener.onPrepared();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final synchronized boolean onError(final CLMediaPlayerWrapper mp, final int what, final int extra) {
        boolean handle = false;
        if (mediaPlayer != mp)
            return handle;

        Log.e(logTag, "onError " + what + ", " + extra);
        // A DTS decoder shortfall triggers the purchase flow when purchase is enabled. Any other
        // license shortfall only shows the unsupported-audio message.
        if (what == 5204) {
            //handle DTS license error
            if (extra == InsufficientLicenseException.Component.DECODER_DTS.ordinal() && controller.getHufPalCore().isEnabledDTSPurchase()) {
                Log.e(logTag, "DTS license onError " + what + ", " + extra);
                controller.notifyDtsPurchase(false);
            } else {
                controller.showToast(controller.getAudioNotSupportedString(), Toast.LENGTH_LONG, 0, 0.3f);
                Log.e(logTag, "License onError " + what + ", " + extra);
            }
            handle = true;
        } else if (what == 5203) {
            controller.showToast(controller.getAudioNotSupportedString(), Toast.LENGTH_LONG, 0, 0.3f);
            Log.e(logTag, "Unsupported audio onError " + what + ", " + extra);
            handle = true;
        } else {
            FlurryLogger.logMediaEvent(
                    MediaStoreUtils.getMediaId2(controller.getContentResolver(), videoPath),
                    "[PlaybackFail]Video", false);

            setCurState(PlayerState.ERROR);

            duration = 0;
            errored = true;


            if (what == 100)
                setCurState(PlayerState.END);

            prepared = false;

            int errorCode;
            errorCode = PlayerErrors.classifyError(controller, videoPath, what);

            if (listener != null)
                listener.onError(errorCode);

            logDebug("onError " + what + ", " + extra + " errorCode:" + PlayerErrors.getErrorName(errorCode));
        }

        return handle;
    }

    @Override
    public final void onSeekComplete(CLMediaPlayerWrapper mp) {
        // The wrapper's own seek completion only notifies. seekTarget and seeking are cleared by
        // checkSeekPosition.
        if (listener != null)
            listener.onSeekComplete();
        logDebug("onSeekComplete");
    }

    public final void adjustVolume(final int steps, final int direction) {
        // One suggested-volume step per iteration on the music stream, so steps 3 moves three
        // steps in the given direction. Zero or negative steps do nothing.
        for (int i = 0; i < steps; i++)
            audioManager.adjustSuggestedStreamVolume(direction, AudioManager.STREAM_MUSIC, 0);
    }

    public final synchronized void releaseMediaPlayer3() {
        if (mediaPlayer != null) {
            try {
                // Progress updates stop and relay connections drop before the release.
                // MediaPlayerReleaser's run is called directly, so the release finishes on this
                // thread. Errors are only logged.
                stopUpdateCurrentPosition();
                RelayServer.getInstance().disconnectAll();

                Log.d(logTag, "releaseMediaPlayer() sync release");
                new MediaPlayerReleaser(this, mediaPlayer).run();
            } catch (Throwable th) {
                Log.e(logTag, "releaseMediaPlayer error: ", th);
            }
        }
    }

    @Override
    public final void onError2(final Exception error) {
        // The error is not handled on the calling thread; RelayErrorRunnable runs later on the
        // handler's looper.
        handler.post(new RelayErrorRunnable(this, error));
    }

    private synchronized void startUpdateCurrentPosition() {
        // stopUpdateCurrentPosition discards the thread, so each start after a stop creates a new
        // ProgressThread. A call while one is running does nothing.
        if (positionThread == null)
            positionThread = new ProgressThread(this);
        if (!positionThread.isAlive())
            positionThread.start();
        logDebug("startUpdateCurrentPosition");
    }

    private synchronized void stopUpdateCurrentPosition() {
        if (positionThread != null) {
            positionThread.interrupt();
            positionThread = null;
        }
        logDebug("stopUpdateCurrentPosition");
    }

    public final synchronized void pauseVideo() {
        // Allowed from PLAYING or PAUSED, so a second pause is accepted. The state is set before
        // the wrapper pauses.
        if (mediaPlayer != null && !errored && (getCurState2() == PlayerState.PLAYING || getCurState2() == PlayerState.PAUSED)) {
            logDebug("pauseVideo");
            Log.d(logTag, "pauseVideo");

            setCurState(PlayerState.PAUSED);
            stopUpdateCurrentPosition();
            mediaPlayer.pause();
        }
    }

    public final synchronized void playVideo() {
        // Does nothing until onPrepared has set prepared. It then starts the wrapper, sets PLAYING
        // and starts progress updates.
        if (prepared && mediaPlayer != null && !errored) {
            logDebug("playVideo");
            Log.v(logTag, "playVideo");
            mediaPlayer.start();
            setCurState(PlayerState.PLAYING);

            startUpdateCurrentPosition();
            GaEventTracker.sendEvent("enter_page", "enter_video_playback_page"
                    , "video_playback_page");

        }
    }

    @TargetApi(16)
    public final ArrayList getAudioTrackIndexes2() {
        // Returns the positions of audio tracks within the wrapper's full track list, so video,
        // audio, audio gives [1, 2]. It returns null below API level 16, for AVI sources or when
        // no data URI is set, and on any error.
        if (Build.VERSION.SDK_INT < 16) {
            Log.w(logTag, "getAudioTrackIndexes() SDK level: " + Build.VERSION.SDK_INT + " < 16, TrackInfo not supported");
            return null;
        }

        if (isAviFile())
            return null;

        final ArrayList<Integer> audioTrackIndexes = new ArrayList();
        try {
            Log.d(logTag, "getAudioTrackIndexes()");
            audioTrackIndexes.clear();

            MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
            for (int i = 0; i < trackInfo.length; i++)
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    Log.d(logTag, "TrackInfo[" + i + "].getLanguage=" + trackInfo[i].getLanguage());
                    audioTrackIndexes.add(i);
                }

            return audioTrackIndexes;
        } catch (Throwable th) {
            Log.e(logTag, "getAudioTrackIndexes() error", th);
            return null;
        }
    }

    private boolean isAviFile() {
        // Matches a path ending in ".avi" in any case, optionally followed by a query part, e.g.
        // "/m/a.AVI". With no data URI, it answers true, which makes the track queries return
        // null.
        if (dataUri == null)
            return true;

        final String path = dataUri.getPath();
        return path.matches(".*\\.[aA][vV][iI](?:\\?.*)?$");
    }

    @TargetApi(16)
    public final String[] getAudioTrackLanguages2() {
        // A track marked "und" is named by its place among the audio tracks, so audio tracks [und,
        // eng] give ["Track 0", "eng"]. It returns null in the same cases as
        // getAudioTrackIndexes2.
        if (Build.VERSION.SDK_INT < 16) {
            Log.w(logTag, "getAudioTrackLanguages() SDK level: " + Build.VERSION.SDK_INT + " < 16, TrackInfo not supported");
            return null;
        }

        if (isAviFile())
            return null;

        String[] languages;
        try {
            Log.d(logTag, "getAudioTrackLanguages()");

            MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
            List indexes = getAudioTrackIndexes2();
            languages = new String[indexes.size()];

            for (int i = 0; i < indexes.size(); i++) {
                languages[i] = trackInfo[(Integer) indexes.get(i)].getLanguage();
                if (languages[i].equals("und"))
                    languages[i] = "Track " + i;
            }
        } catch (Throwable th) {
            Log.e(logTag, "getAudioTrackLanguages() error", th);
            languages = null;
        }

        return languages;
    }

    public final boolean selectAudioTrack(final int index) {
        // index is a position in the full track list, as returned by getAudioTrackIndexes, not in
        // the language list. Returns false below API level 16 or when the wrapper throws.
        if (Build.VERSION.SDK_INT < 16) {
            Log.w(logTag, "selectTrack() SDK level: " + Build.VERSION.SDK_INT + " < 16, TrackInfo not supported");
            return false;
        }

        try {
            Log.d(logTag, "selectTrack() index=" + index);
            mediaPlayer.selectTrack(index);
            return true;
        } catch (Throwable th) {
            Log.e(logTag, "selectTrack() error", th);
        }

        return false;
    }

    public final boolean selectTimedTextTrack2(final int id, final boolean enable) {
        // True only when the wrapper accepted the call without throwing.
        boolean result = false;
        try {
            mediaPlayer.selectTimedTextTrack(id, enable);
            result = true;
        } catch (Throwable th) {
            Log.e(logTag, "selectTimedTextTrack() error", th);
        }

        return result;
    }

    public final ArrayList getSubtitleInformation2() {
        // Each SubtitleInfo carries its list position i, which selectSubtitle uses; null entries
        // are skipped but still take a position. An "und" track is labeled by its file name
        // without the last extension, so "/s/movie.en.srt" gives "movie.en". On error, an empty
        // list is returned rather than null.
        ArrayList externalSubInfos = new ArrayList();

        try {
            Log.d(logTag, "getSubtitleInformation()");
            final List subtitles = mediaPlayer.getTimedTextTrackInfo();
            for (int i = 0; i < subtitles.size(); i++) {
                final CLTimedTextDriver.TimedTextTrackInfo subtitle = (CLTimedTextDriver.TimedTextTrackInfo) subtitles.get(i);
                if (subtitle != null) {
                    String label = subtitle.getLanguage();
                    if ("und".equals(label)) {
                        File file = new File(subtitle.getFilePath());
                        label = file.getName();
                        label = label.substring(0, label.lastIndexOf("."));
                    }
                    externalSubInfos.add(new SubtitleInfo(subtitle.getFilePath(), label, subtitle.getTrackType(), subtitle.getMIMEType(), i));
                }
            }
        } catch (Throwable th) {
            Log.e(logTag, "getSubtitleInformation() error", th);
            externalSubInfos.clear();
        }

        return externalSubInfos;
    }

    // The names the controller and the progress thread call.

    public final void captureFrame(final long msec, final String fileName) {
        captureVideoFrame(msec, fileName);
    }

    public final ArrayList getAudioTrackIndexes() {
        return getAudioTrackIndexes2();
    }

    public final String[] getAudioTrackLanguages() {
        return getAudioTrackLanguages2();
    }

    public final ArrayList getSubtitleInformation() {
        return getSubtitleInformation2();
    }

    /**
     * Shows only the subtitle at the index of getSubtitleInformation: the one shown before is
     * turned off, and an index past the tracks (the menu's "None") leaves none shown.
     */
    public final boolean selectSubtitle(final int index) {
        final List tracks = mediaPlayer.getTimedTextTrackInfo();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != index && ((CLTimedTextDriver.TimedTextTrackInfo) tracks.get(i)).isSelected())
                selectTimedTextTrack2(i, false);
        }
        // An index past the tracks also returns false.
        return index < tracks.size() && selectTimedTextTrack2(index, true);
    }

    public final PlayerState getState() {
        return getCurState2();
    }

    public final PlayerState setState(final PlayerState state) {
        return setCurState(state);
    }

    public final void start() {
        playVideo();
    }

    public final void pause() {
        pauseVideo();
    }

    public final void releaseMediaPlayer() {
        releaseMediaPlayer3();
    }

    /** Stops the current video; its resume position is kept when saveState is false. */
    public final void reset(final boolean saveState) {
        stopVideo(saveState);
    }

    /** A seek to the very end finishes the video as playback would. */
    public final void seekToStopVideo() {
        onCompletion(mediaPlayer);
    }

    void debugPlayback(final String message) {
        logDebug(message);
    }

    void refreshDebugInfo(final int position) {
        // Position reports from outside feed the same seek check that SeekCheckRunnable uses.
        checkSeekPosition(position);
    }

    void bufferingChanged() {
        // Reports buffering as ended to the listener.
        onBufferingStateChanged(false);
    }

    /** Marks that the stalled playback was reported, so the watchdog reports it once. */
    void notifyBufferTimeout() {
        endReached = true;
    }
}
