/*
 * Forwards ICLPlayer calls to a wrapped MediaPlayer and adds surface handling on top. A
 * SurfaceHolder, given directly or taken from a CLVideoView, gets this object registered as its
 * callback, and the player's display is bound only once the surface exists, as tracked by
 * mDisplaySet. A prepareAsync issued before that is remembered in mPrepareScheduled and run later
 * from onSurfaceAvailable or setSurface, while prepare refuses to run without a bound surface.
 * Most other methods pass straight through, with API-level checks that silently skip calls the
 * running platform lacks.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.video.CLVideoView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * It takes a {@link MediaPlayer} as an implementation of {@link ICLPlayer}.
 */
@SuppressWarnings("unused")
class MediaPlayerAdaptor implements SurfaceHolder.Callback, ICLPlayer {

    private static final String TAG = "MediaPlayerAdaptor";

    /**
     * Every forwarded call goes to this player, and release() releases it too.
     */
    private final MediaPlayer mPlayerInst;

    /**
     * Constructs this adaptor with the underlying MediaPlayer implementation.
     * @param mp the underlying MediaPlayer implementation.
     */
    public MediaPlayerAdaptor(MediaPlayer mp) {
        mPlayerInst = mp;
    }

    @Deprecated
    @Override
    public void setDisplay(SurfaceHolder sh) {
        updateDisplay(sh);
    }

    @TargetApi(14)
    @Deprecated
    @Override
    public void setSurface(Surface surface) {
        // Below API 14 the whole call is ignored. Clearing the holder first unregisters the
        // callback, so a later surfaceCreated cannot rebind the player to that old holder; any
        // deferred prepareAsync then runs right away.
        if (Build.VERSION.SDK_INT >= 14) {
            updateDisplay(null);
            mPlayerInst.setSurface(surface);
            if (mPrepareScheduled) {
                mPrepareScheduled = false;
                mPlayerInst.prepareAsync();
            }
        }
    }

    @Override
    public void setVideoView(CLVideoView videoView) {
        // The view is switched to NATIVE rendering before its holder is attached, and it is kept
        // so updateDisplay can ask whether its surface was created.
        InternalCLVideoView internalView = videoView.asInternals();
        internalView.setRenderMode(CLVideoView.RenderMode.NATIVE);
        mVideoView = videoView;
        updateDisplay(internalView.getSurfaceHolder());
    }

    private CLVideoView mVideoView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * mDisplaySet means the player is bound to mSurfaceHolder's surface; mPrepareScheduled means a
     * prepareAsync waits for that; mSurfaceDestroyed records that a bound surface was destroyed
     * and only triggers a warning on rebinding.
     */
    private boolean mDisplaySet;
    private boolean mPrepareScheduled;
    private boolean mSurfaceDestroyed;
    private void updateDisplay(SurfaceHolder sh) {
        // Passing the current holder again does nothing. A new one is registered and bound at once
        // if its surface already exists, since surfaceCreated fires only for surfaces created
        // after registration; null just detaches.
        if (mSurfaceHolder != sh) {
            if (mSurfaceHolder != null) {
                mSurfaceHolder.removeCallback(this);
            }
            mSurfaceHolder = sh;
            mDisplaySet = false;
            if (mSurfaceHolder != null) {
                mSurfaceHolder.addCallback(this);

                updateDisplay();
            }
        }
    }

    /**
     * Callers make sure mSurfaceHolder is non-null first. Binds when the surface is valid, or when
     * the attached CLVideoView reports it created, and returns whether the display is now bound.
     */
    private boolean updateDisplay() {
        if (!mDisplaySet) {
            Surface surface = mSurfaceHolder.getSurface();
            if (surface != null && (surface.isValid() || mVideoView != null && mVideoView.asInternals().isSurfaceCreated())) {
                onSurfaceAvailable(mSurfaceHolder);
            }
        }
        return mDisplaySet;
    }

    @TargetApi(16)
    @Override
    public void setVideoScalingMode(int mode) {
        if (Build.VERSION.SDK_INT >= 16) {
            mPlayerInst.setVideoScalingMode(mode);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mPlayerInst.setDataSource(context, uri);
    }

    @TargetApi(14)
    @Override
    public void setDataSource(Context context, Uri uri, Map headers) throws IOException {
        // Below API 14 nothing happens, so no data source is set.
        if (Build.VERSION.SDK_INT >= 14) {
            mPlayerInst.setDataSource(context, uri, headers);
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mPlayerInst.setDataSource(path);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        mPlayerInst.setDataSource(fd);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mPlayerInst.setDataSource(fd, offset, length);
    }

    @Override
    public void start() {
        mPlayerInst.start();
    }

    @Override
    public void stop() {
        mPlayerInst.stop();
    }

    @Override
    public void pause() {
        mPlayerInst.pause();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mPlayerInst.setWakeMode(context, mode);
    }

    @Override
    public void release() {
        // Flags are reset and the callback removed before the release, so a later surface event
        // cannot touch the released player.
        mDisplaySet = false;
        mPrepareScheduled = false;
        mSurfaceDestroyed = false;
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
            mSurfaceHolder = null;
        }
        mPlayerInst.release();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayerInst.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void prepare() throws IOException {
        // With a holder whose surface cannot be bound yet, synchronous prepare throws
        // IllegalStateException instead of waiting; with no holder it prepares without a display.
        if (mSurfaceHolder != null && !updateDisplay()) {
            throw new IllegalStateException("SurfaceHolder/CLVideoView was set but the surface is still unavailable. Use prepareAsync() to get rid of this!");
        }
        if (mPrepareScheduled) {
            throw new IllegalStateException("prepareAsync() was called and it is working in progress.");
        }
        mPlayerInst.prepare();
    }

    @Override
    public void prepareAsync() {
        Log.v(TAG, "prepareAsync");

        // The listener hears the prepare type first, always for audio and for video only when a
        // CLVideoView is attached, even if the prepare itself is then ignored or deferred.
        if (mOnExtraInfoListener != null) {
            if (mVideoView != null) {
                mOnExtraInfoListener.onExtraInfo(null, 5207/*kOptionPrepareType*/, 1/*kTypeVideo*/, "Native");
            }
            mOnExtraInfoListener.onExtraInfo(null, 5207/*kOptionPrepareType*/, 2/*kTypeAudio*/, "Native");
        }

        // A second call while one is deferred is dropped, so each deferral leads to one
        // prepareAsync on the player.
        if (mPrepareScheduled) {
            Log.w(TAG, "prepareAsync() has been scheduled, ignoring ...");
        } else if (mSurfaceHolder != null && !updateDisplay()) {
            Log.w(TAG, "Surface is still unavailable, will call prepareAsync() later.");
            mPrepareScheduled = true;
        } else {
            mPlayerInst.prepareAsync();
        }
    }

    @Override
    public int getVideoWidth() {
        return mPlayerInst.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayerInst.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mPlayerInst.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        mPlayerInst.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return mPlayerInst.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mPlayerInst.getDuration();
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mPlayerInst.setAudioStreamType(streamtype);
    }

    @TargetApi(16)
    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        // Returns null below API 16 instead of calling the player.
        return (Build.VERSION.SDK_INT >= 16) ? mPlayerInst.getTrackInfo() : null;
    }

    @TargetApi(16)
    @Override
    public void selectTrack(int index) {
        if (Build.VERSION.SDK_INT >= 16) {
            mPlayerInst.selectTrack(index);
        }
    }

    @TargetApi(16)
    @Override
    public void deselectTrack(int index) {
        if (Build.VERSION.SDK_INT >= 16) {
            mPlayerInst.deselectTrack(index);
        }
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mPlayerInst.setOnPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mPlayerInst.setOnCompletionListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mPlayerInst.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mPlayerInst.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mPlayerInst.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mPlayerInst.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mPlayerInst.setOnInfoListener(listener);
    }

    /**
     * Binds the display once per surface, then issues any deferred prepareAsync; an earlier
     * destroy only logs a warning here.
     */
    private void onSurfaceAvailable(SurfaceHolder holder) {
        if (!mDisplaySet) {
            if (mSurfaceDestroyed) {
                Log.w(TAG, "The surface was destroyed, the behavior of this situation is varying in different devices/platforms.\nTo get best compatibility, release this MediaPlayer instance and create a new one.");
            }
            mPlayerInst.setDisplay(holder);
            mDisplaySet = true;
        }
        if (mPrepareScheduled) {
            Log.d(TAG, "Got surface, calling prepareAsync().");
            mPrepareScheduled = false;
            mPlayerInst.prepareAsync();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated");
        onSurfaceAvailable(holder);
    }

    /**
     * Size or format changes need no rebinding, because the display stays tied to the same holder.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed");
        // The binding is cleared only if one existed, so the next surfaceCreated binds again and
        // logs the warning in onSurfaceAvailable.
        if (mDisplaySet) {
            mSurfaceDestroyed = true;
            mDisplaySet = false;
        }
    }

    // Not in the standard MediaPlayer implementation

    private CLMediaPlayerWrapper.OnExtraInfoListener mOnExtraInfoListener;
    /**
     * Only stored here; prepareAsync is the one place in this class that calls it.
     */
    @Override
    public void setOnExtraInfoListener(CLMediaPlayerWrapper.OnExtraInfoListener listener) {
        mOnExtraInfoListener = listener;
    }
}
