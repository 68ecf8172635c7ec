/*
 * Wraps one engine media player for audio playback: openAudio releases any previous player, builds
 * a new one, registers this object for all its listeners and starts an asynchronous prepare, after
 * which play, pause, seekTo and stopAudio drive it. A state value guarded by its own lock is
 * reported to the PlayerCallback whenever it changes, while engine callbacks update flags such as
 * prepared, hasError, seeking and buffering. While playing, a PositionUpdater thread polls the
 * player and calls back into checkSeek to finish or repeat seeks. For the ANDROID_PLAYER engine a
 * PlayerCommandThread is started at construction, and release and destroy tear down the player and
 * that thread.
 */
package com.torletro.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.torletro.media.AudioEqualizerPMPConfig;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.video.CLVideoView;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.browse2.RelayErrorListener;
import com.torletro.spark.browse2.RelayServer;
import com.torletro.util.GaEventTracker;
import com.torletro.wonton.DeviceProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class AudioPlayerWrapper implements CLMediaPlayerWrapper.OnBufferingUpdateListener, CLMediaPlayerWrapper.OnCompletionListener, CLMediaPlayerWrapper.OnErrorListener, CLMediaPlayerWrapper.OnExtraInfoListener, CLMediaPlayerWrapper.OnInfoListener, CLMediaPlayerWrapper.OnPreparedListener, CLMediaPlayerWrapper.OnSeekCompleteListener, RelayErrorListener {
    final private String logTag = "DoraemonAudioPlayerWrapper";
    /**
     * Created on the constructing thread, so tasks posted here (relay errors, stall stops) run on
     * that thread's looper.
     */
    Handler handler = new Handler();
    Context context = null;
    private CLVideoView videoView = null;
    CLMediaPlayerWrapper mediaPlayer = null;
    private AudioManager audioManager = null;
    PlayerCallback callback = null;
    PlayerCommandThread playerThread = null;
    /**
     * String form of the current URI; isRtspSource and error classification read it, so it must be
     * set before either is called.
     */
    String dataSource = null;
    String backupSource = null;

    /**
     * Written under stateLock in updateState and read under it in getState.
     */
    private PlayerState2 state = PlayerState2.IDLE;

    /**
     * These flags are shared with the PositionUpdater thread, which reads them without taking any
     * lock.
     */
    boolean prepared = false;
    boolean hasError = false;
    boolean buffering = false;
    boolean seekPending = false;
    boolean seeking = false;
    boolean stalled = false;
    /**
     * A value of -1 means no seek target is set; checkSeek and seekPositionReached compare polled
     * positions against it.
     */
    int seekTarget = -1;
    /**
     * Wall-clock time of the last position poll; PositionUpdater uses it to estimate the position
     * when the player reports zero.
     */
    long lastUpdateTime = 0;
    /**
     * Last known position; seekTo sets it to the target, so it holds the target while the seek is
     * under way.
     */
    int position = 0;
    int duration = 0;
    private int bufferPercent = 0;
    private String bufferState = "UNKNOWN";

    boolean debugEnabled = false;
    private Object logLock = new Object();
    ArrayList debugLog = new ArrayList();
    private long logStartTime;

    /**
     * When debugEnabled, appends a timestamped entry to an in-memory log capped at 10000 entries,
     * dropping the oldest first. The stamp is milliseconds since logStartTime: with logStartTime
     * 1000 and now 1250, event "play" is stored as "250 - play".
     */
    final void logEvent(String event) {
        if (this.debugEnabled) {
            synchronized (this.logLock) {
                if (this.debugLog.size() >= 10000) {
                    this.debugLog.remove(0);
                }
                String entry = (System.currentTimeMillis() - this.logStartTime) + " - " + event;
                this.debugLog.add(entry);
                Log.d(this.logTag, "[DEBUG] " + entry);
            }
        }
    }

    /**
     * When this thread is alive, release waits up to 300 ms for it and then interrupts it.
     */
    private Thread joinThread = null;

    /**
     * Fixed at construction and passed to init on each new player that openAudio creates.
     */
    final CLMediaPlayerWrapper.Engine engine;

    PositionUpdater positionUpdater = null;

    /**
     * Creates the polling thread lazily and starts it only if it is not already running, so
     * repeated play calls do not start a second thread. A Thread cannot be started twice, which is
     * why stopPositionUpdates drops the reference.
     */
    private synchronized void startPositionUpdates() {
        if (positionUpdater == null) {
            positionUpdater = new PositionUpdater(this);
        }
        if (!positionUpdater.isAlive()) {
            positionUpdater.start();
        }
        logEvent("startUpdateCurrentPosition");
    }

    /**
     * Interrupts and forgets the polling thread, so the next start builds a fresh one.
     */
    private synchronized void stopPositionUpdates() {
        if (positionUpdater != null) {
            positionUpdater.interrupt();
            positionUpdater = null;
        }
        logEvent("stopUpdateCurrentPosition");
    }

    /**
     * Swaps the state under stateLock and notifies the callback only when the value actually
     * changed, after the lock is released. The returned value is read again after the swap, so
     * another thread may already have changed it.
     */
    final PlayerState2 updateState(PlayerState2 newState) {
        boolean isChanged;
        synchronized (this.stateLock) {
            isChanged = newState != this.state;
            this.state = newState;
        }
        // Same as callback != null && isChanged.
        if (!(this.callback == null || !isChanged)) {
            this.callback.onStateChanged(this.state);
        }
        logEvent("setCurState: " + newState);
        return this.state;
    }

    public final PlayerState2 getState() {
        PlayerState2 current;
        synchronized (this.stateLock) {
            current = this.state;
        }
        return current;
    }

    /**
     * Creates the engine player on first use. openAudio clears the field first, so there this
     * always yields a new instance.
     */
    final synchronized CLMediaPlayerWrapper getMediaPlayer() {
        CLMediaPlayerWrapper player;
        if (this.mediaPlayer == null) {
            player = CLMediaPlayerWrapper.createInstance();
            this.mediaPlayer = player;
        } else {
            player = this.mediaPlayer;
        }
        return player;
    }

    /**
     * Resets prepared and hasError and registers this object for every engine callback. It
     * dereferences mediaPlayer, so getMediaPlayer must have run first.
     */
    final synchronized void initMediaPlayer() {
        logEvent("initMediaPlayer");
        this.prepared = false;
        this.hasError = false;
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
        this.mediaPlayer.setOnExtraInfoListener(this);
    }

    /**
     * Keeps position when a seek is pending and otherwise resets it to zero. It then waits up to
     * 300 ms for joinThread, interrupts it if it is still alive, and releases the engine player on
     * the calling thread.
     */
    public final synchronized void release() {
        Log.d(this.logTag, "release");
        if (!this.seekPending) {
            this.position = 0;
        }
        if (this.joinThread != null && this.joinThread.isAlive()) {
            this.seeking = false;
            try {
                if (this.joinThread != null && this.joinThread.isAlive()) {
                    this.joinThread.join(300);
                }
                if (this.joinThread.isAlive()) {
                    this.joinThread.interrupt();
                }
            } catch (InterruptedException e) {
            }
            this.joinThread = null;
        }
        releaseMediaPlayer2();
    }

    final boolean isRtspSource() {
        return this.dataSource.contains("rtsp://");
    }

    Uri uri = null;

    /**
     * Stops and releases the engine player only while the state is PLAYING and there is no error;
     * in any other state the player is left as it is. Whatever the state, an active download under
     * downloadKey is cancelled and the key cleared.
     */
    public final synchronized void stopAudio() {
        Log.i(this.logTag, "stopAudio");
        if (!(this.mediaPlayer == null || getState() != PlayerState2.PLAYING || this.hasError)) {
            try {
                logEvent("stopAudio");
                stopPositionUpdates();
                this.position = 0;
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                // Clearing the field makes the next getMediaPlayer call build a new player.
                this.mediaPlayer = null;
                this.prepared = false;
                updateState(PlayerState2.STOPPED);
            } catch (Exception e2) {
                Log.e(this.logTag, "Fail to stop", e2);
            }
        }
        if (this.downloadKey.get() != null) {
            DownloadManager manager = DownloadManager.getInstance();
            manager.cancel2(this.downloadKey.get());
            manager.release();
            this.downloadKey.set(null);
        }
    }

    /**
     * Marks a seek in progress even when the player is missing or in error, and for RTSP sources
     * also enters buffering. The target is stored in position and seekTarget before the engine
     * call so PositionUpdater can compare against it. Exceptions from the engine seek are
     * swallowed.
     */
    public final synchronized void seekTo(int msec) {
        Log.i(this.logTag, "seekTo:" + msec);
        logEvent("seekTo:" + msec);
        this.seeking = true;
        if (isRtspSource()) {
            this.buffering = true;
        }
        if (!(this.mediaPlayer == null || this.hasError)) {
            this.position = msec;
            this.seekTarget = msec;
            try {
                this.mediaPlayer.seekTo(msec);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ignores players other than the current one and seeks that are not marked in progress.
     * Otherwise it clears seekTarget, seekPending and seeking, then tells the callback.
     */
    private synchronized void handleSeekCompleted(CLMediaPlayerWrapper player) {
        if (this.mediaPlayer == player && this.seeking) {
            logEvent("seekToCompleted");
            Log.i(this.logTag, "seekToCompleted");
            this.seekTarget = -1;
            this.seekPending = false;
            this.seeking = false;
            if (this.callback != null) {
                this.callback.onSeekCompleted();
            }
        }
    }

    // Completes a seek once the target is reached and re-issues it while it is still pending.
    final void checkSeek(int currentPosition) {
        // For RTSP sources every poll completes the seek, whatever the position.
        if (seekPositionReached(currentPosition) || isRtspSource()) {
            this.seekAgain = false;
            handleSeekCompleted(this.mediaPlayer);
        }
        // A repeat is considered only while a seek toward a positive target is in progress.
        boolean fastSeek = this.seeking && this.seekTarget > 0;
        // It also needs the player past bufferTolerance, no earlier repeat, and a gap of more than
        // seekGapLimit. Example: target 60000 and reading 10000 give a gap of 50000 > 3000, so the
        // seek is re-issued once; on the next poll seekAgain makes valueSeek false and seeking is
        // set again, so the method returns.
        final boolean valueSeek = currentPosition > this.bufferTolerance && !this.seekAgain && Math.abs(currentPosition - this.seekTarget) > this.seekGapLimit;
        if (fastSeek && valueSeek) {
            Log.i(this.logTag, "checkseek: seekagain...");
            this.seekAgain = true;
            this.seeking = false;
        } else if (this.seekTarget < 0 || this.seeking) {
            return;
        }
        Log.i(this.logTag, "checkSeek:" + currentPosition);
        // Both branches re-issue the seek at the target; only non-workaround devices also enter
        // buffering.
        if (DeviceProfile.isWorkaroundDevice()) {
            this.position = this.seekTarget;
            seekTo(this.seekTarget);
        } else {
            this.position = this.seekTarget;
            seekTo(this.seekTarget);
            setBuffering(true);
        }
    }

    /**
     * While playing, the position must reach the target plus bufferTolerance; in any other state,
     * the target minus it. Example: with target 5000 and tolerance 100, playing needs 5100 and
     * paused needs 4900. With no target (-1) almost any position counts, but handleSeekCompleted
     * still requires seeking.
     */
    private boolean seekPositionReached(int currentPosition) {
        PlayerState2 current = getState();
        return currentPosition >= (current != PlayerState2.PLAYING ? -1 : 1) * this.bufferTolerance + this.seekTarget;
    }

    /**
     * Only stores the percentage; the buffering flag is changed only through setBuffering.
     */
    public final void onBufferingUpdate(CLMediaPlayerWrapper mp, int percent) {
        Log.d(this.logTag, "onBufferingUpdate " + percent);
        logEvent("onBufferingUpdate " + percent);
        this.bufferPercent = percent;
    }

    /**
     * While buffering is set, PositionUpdater does not estimate positions; on workaround devices
     * it clears the flag once the position moves.
     */
    void setBuffering(boolean isBuffering) {
        Log.d(this.logTag, "onBufferingStateChanged: " + isBuffering);
        logEvent("onBufferingStateChanged: buffering: " + isBuffering);
        this.buffering = isBuffering;
    }

    /**
     * Codes 701 and 702 only set bufferState and do not touch the buffering flag. Code 5203 passes
     * its extra value to the callback as onAudioInfo.
     */
    public final boolean onInfo(CLMediaPlayerWrapper mp, int what, int extra) {
        Log.d(this.logTag, "onInfo what:" + what + " extra:" + extra);
        logEvent("onInfo what:" + what + " extra:" + extra);
        switch (what) {
            case 701:
                this.bufferState = "START";
                break;
            case 702:
                this.bufferState = "END";
                break;
            case 5203:
                if (this.callback != null) {
                    this.callback.onAudioInfo(extra);
                    break;
                }
                break;
        }
        return false;
    }

    /**
     * Only code 5207 with extra 2 has an effect: the message is sent as a "codec"/"audio" tracker
     * event.
     */
    public final boolean onExtraInfo(CLMediaPlayerWrapper mp, int what, int extra, String message) {
        switch (what) {
            case 5207:
                if (extra == 2) {
                    GaEventTracker.sendEvent("codec", "audio", message);
                    break;
                }
                break;
        }
        return false;
    }

    /**
     * Ignored for a player that is no longer current. Otherwise it stops polling, rewinds position
     * to zero and moves to PLAYBACK_COMPLETED before telling the callback, so the callback already
     * sees the new state.
     */
    public final synchronized void onCompletion(CLMediaPlayerWrapper mp) {
        if (this.mediaPlayer == mp) {
            Log.v(this.logTag, "onCompletion");
            logEvent("onCompletion");
            stopPositionUpdates();
            this.position = 0;
            updateState(PlayerState2.PLAYBACK_COMPLETED);
            if (this.callback != null) {
                this.callback.onPlaybackCompleted();
            }
        }
    }

    /**
     * Not synchronized. The state becomes PREPARED before the prepared flag is set, and play
     * checks the flag, so a play call in between is still ignored. Duration is read only here, so
     * getDuration returns 0 until then.
     */
    public final void onPrepared(CLMediaPlayerWrapper mp) {
        Log.d(this.logTag, "onPrepared");
        if (this.mediaPlayer == mp) {
            logEvent("onPrepared");
            updateState(PlayerState2.PREPARED);
            this.prepared = true;
            this.duration = this.mediaPlayer.getDuration();
            if (this.callback != null) {
                try {
                    // Exceptions from the callback are dropped so they do not propagate out of
                    // this engine callback.
                    this.callback.onPrepared();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns true, leaving state untouched, only for codes 5205 and 5206 from the current player.
     * Any other code moves it to ERROR, clears duration and prepared, sets hasError (which blocks
     * the engine calls in play, pause, seekTo and stopAudio), and reports a classified code to the
     * callback. Code 100 continues from ERROR to END, so the callback sees two state changes.
     */
    public final synchronized boolean onError(CLMediaPlayerWrapper mp, int what, int extra) {
        boolean success = false;
        if (this.mediaPlayer == mp) {
            Log.e(this.logTag, "onError " + what + ", " + extra);
            switch (what) {
                case 5205:
                case 5206:
                    success = true;
                    break;
                case 5204:
                    success = false;
                    break;
                default:
                    // Code 5203 only gets its own log line; it still takes the failure path below.
                    if (what == 5203) {
                        Log.e(this.logTag, "Unsupported audio onError " + what + ", " + extra);
                    }
                    success = false;
                    break;
            }
            if (!success) {
                updateState(PlayerState2.ERROR);
                this.duration = 0;
                this.hasError = true;
                if (what == 100) {
                    updateState(PlayerState2.END);
                }
                this.prepared = false;
                int errorCode = PlayerErrors.classifyError(this.context, this.dataSource, what);
                if (this.callback != null) {
                    this.callback.onErrorCode(errorCode);
                }
                logEvent("onError " + what + ", " + extra + " errorCode:" + PlayerErrors.getErrorName(errorCode));
            }
        }
        return success;
    }

    /**
     * Does not check which player it came from and does not clear the seek flags; that bookkeeping
     * happens in handleSeekCompleted, reached through checkSeek.
     */
    public final void onSeekComplete(CLMediaPlayerWrapper mp) {
        if (this.callback != null) {
            this.callback.onSeekCompleted();
        }
        logEvent("onSeekComplete");
    }

    /**
     * Stops polling and drops all relay connections, then releases the player on the calling
     * thread; any Throwable is logged and swallowed. The mediaPlayer field is not cleared here, so
     * a caller that needs a fresh player must clear it, as openAudio does.
     */
    final synchronized void releaseMediaPlayer2() {
        if (this.mediaPlayer != null) {
            try {
                stopPositionUpdates();
                RelayServer.getInstance().disconnectAll();
                Log.d(this.logTag, "releaseMediaPlayer() sync release");
                new ReleasePlayerTask(this, this.mediaPlayer).run();
            } catch (Throwable exception) {
                Log.e(this.logTag, "releaseMediaPlayer error: ", exception);
            }
        }
    }

    @Override
    public final void onError2(Exception exception) {
        // Handles the relay error on the handler's thread through RelayErrorTask rather than on
        // the calling thread.
        this.handler.post(new RelayErrorTask(this, exception));
    }

    /**
     * Accepted from PLAYING or PAUSED, so a second pause simply pauses again. The state changes
     * and polling stops before the engine pause.
     */
    public final synchronized void pause() {
        if (this.mediaPlayer != null && !this.hasError && (getState() == PlayerState2.PLAYING || getState() == PlayerState2.PAUSED)) {
            logEvent("pause");
            Log.d(this.logTag, "pause");
            updateState(PlayerState2.PAUSED);
            stopPositionUpdates();
            this.mediaPlayer.pause();
        }
    }

    /**
     * Requires a prepared player with no error. After start the state becomes PLAYING and polling
     * begins; a tracker page event is sent on every successful call.
     */
    public final synchronized void play() {
        if (this.prepared && this.mediaPlayer != null && !this.hasError) {
            logEvent("play");
            Log.v(this.logTag, "play");
            this.mediaPlayer.start();
            updateState(PlayerState2.PLAYING);
            startPositionUpdates();
            GaEventTracker.sendEvent("enter_page", "enter_music_playback_page", "music_playback_page");
        }
    }

    /**
     * Opens the source on a new engine player; the callback hears onPrepared when it can play.
     */
    public final synchronized void openAudio(Uri source) throws IOException {
        logEvent("openAudio: " + source);
        // The old player is released and the field cleared, so getMediaPlayer creates a new one
        // initialised with engine and dataSource.
        releaseMediaPlayer2();
        this.mediaPlayer = null;
        this.uri = source;
        this.dataSource = source.toString();
        this.position = 0;
        this.duration = 0;
        getMediaPlayer().init(this.engine, this.dataSource);
        initMediaPlayer();
        // PREPARING is reported before setDataSource; if that call or prepareAsync throws, the
        // exception reaches the caller and the state stays PREPARING.
        updateState(PlayerState2.PREPARING);
        this.mediaPlayer.setDataSource(this.context, source);
        this.mediaPlayer.prepareAsync();
    }

    /** The position in milliseconds, as the position updates keep it. */
    public final int getChapterCurrentPosition() {
        return this.position;
    }

    /**
     * Cached in onPrepared; 0 before then, after an error, and after a new openAudio.
     */
    public final long getDuration() {
        return this.duration;
    }

    /** Applies the band amplitudes and preamp, both in percent, to the engine's equalizer. */
    public final void setEqualizer(Map<Long, Float> bandAmps, float preamp) {
        // Applied through static calls on AudioEqualizerPMPConfig rather than through this
        // wrapper's player, with the preamp set before the bands.
        AudioEqualizerPMPConfig.setPreamp(preamp);
        AudioEqualizerPMPConfig.setBands(bandAmps);
    }

    /** Releases the player and ends the command thread; the wrapper is not used again. */
    public final synchronized void destroy() {
        // release runs while the command thread may still be alive. interrupt here is
        // PlayerCommandThread's override, which clears its running flag and wakes it.
        release();
        if (this.playerThread != null) {
            this.playerThread.interrupt();
            this.playerThread = null;
        }
        updateState(PlayerState2.DESTROY);
    }

    private AtomicReference sourceReference = new AtomicReference<>();
    /**
     * Key of an active download; stopAudio cancels that download and clears the key.
     */
    private AtomicReference<String> downloadKey = new AtomicReference<>();
    private Object stateLock = new Object();
    /**
     * Set once a seek has been re-issued, so checkSeek repeats a seek at most once until it
     * completes.
     */
    boolean seekAgain;

    /**
     * Slack in milliseconds around the seek target, and also the minimum position before a repeat
     * seek is considered.
     */
    int bufferTolerance = 100;
    /**
     * A poll farther than this many milliseconds from the target triggers the single repeat seek.
     */
    int seekGapLimit = 3000;

    /**
     * Only the ANDROID_PLAYER engine gets a command thread; with other engines playerThread stays
     * null, which destroy allows for.
     */
    public AudioPlayerWrapper(Context context1, CLMediaPlayerWrapper.Engine eng) {
        this.context = context1;
        this.engine = eng;
        if (this.engine == CLMediaPlayerWrapper.Engine.ANDROID_PLAYER) {
            this.playerThread = new PlayerCommandThread(this);
            this.playerThread.start();
        }
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }
}
