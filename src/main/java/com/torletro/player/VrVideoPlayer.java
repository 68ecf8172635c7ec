/*
 * Adapts the VR video view to the ICLPlayer interface so that it can stand in for an ordinary
 * media player. Calls such as setDataSource, start, pause, seekTo and release go straight to
 * vrView when it is set, and they are logged and skipped when it is null; surface, track and
 * wake-mode calls do nothing. Events flow back the other way: VrEventForwarder posts message codes
 * to the handler, and handleMessage calls the stored MediaPlayer listeners on the handler's
 * thread, always passing null as the player argument.
 */
package com.torletro.player;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.ICLPlayer;
import com.torletro.media.video.CLVideoView;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class VrVideoPlayer implements Handler.Callback, ICLPlayer
{    
    static final String logTag = VrVideoPlayer.class.getSimpleName();

    /**
     * These message codes are shared with VrEventForwarder, and handleMessage maps each one to a
     * listener.
     */
    static final int MEDIA_PREPARED = 1;

    static final int MEDIA_PLAYBACK_COMPLETE = 2;

    static final int MEDIA_BUFFERING_UPDATE = 3;

    static final int MEDIA_SEEK_COMPLETE = 4;

    static final int MEDIA_SET_VIDEO_SIZE = 5;

    /**
     * The error and info codes sit apart from the event codes 1 to 5; for both, arg1 and arg2
     * carry the two values passed to the listener.
     */
    static final int MEDIA_ERROR = 100;

    static final int MEDIA_INFO = 200;
    
    /**
     * This is the single shared player. release clears the view and the activity but leaves this
     * reference, so getInstance keeps returning the same object.
     */
    static VrVideoPlayer instance = null;
    
    /**
     * Null until assigned and again after release, and every forwarding method checks it first.
     */
    VrVideoView vrView;
    
    /**
     * Read by VrEventForwarder to enable VR mode once a load succeeds; that step is skipped when
     * it is null.
     */
    Activity activity;
    
    /**
     * Listeners are stored as given, null included, and handleMessage checks each one for null
     * before calling it.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;

    private MediaPlayer.OnCompletionListener onCompletionListener;

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

    private MediaPlayer.OnErrorListener onErrorListener;

    private MediaPlayer.OnInfoListener onInfoListener;
    
    /**
     * The same options object is passed to every loadVideo call, so a change to it applies to the
     * next load.
     */
    VrVideoView.Options options = new VrVideoView.Options();
    
    /** Event handler for player messages */
    protected final Handler handler;
    
    /** A seek was requested and its completion is not yet reported */
    boolean seekPending = false;
    
    private VrVideoPlayer()
    {
        // The handler is bound to the looper of the thread that first calls getInstance.
        // Looper.myLooper() gives null on a thread without a looper, so that first call has to
        // come from a looper thread, and all listener callbacks then run on that thread.
        this.handler = new Handler(
                Looper.myLooper(),
                this
                );
    }
    
    /**
     * The outer test skips locking once the instance exists, and the inner test stops two threads
     * that both saw null from building two players.
     */
    public static VrVideoPlayer getInstance()
    {
        if (instance == null)
        {
            synchronized (VrVideoPlayer.class)
            {
                if (instance == null)
                {
                    instance = new VrVideoPlayer();
                }
            }
        }
        return instance;
    }
    
    @Override
    public void setAudioStreamType(int streamType)
    {
        // not support
    }

    /**
     * Returns an empty array rather than null, so callers can iterate without a null check.
     */
    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo()
    {
        // not support
        return new MediaPlayer.TrackInfo[0];
    }

    @Override
    public void selectTrack(int index)
    {
        // not support
    }

    @Override
    public void deselectTrack(int index)
    {
        // not support
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        onCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
    {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener)
    {
        onSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener)
    {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        onInfoListener = listener;
    }

    @Override
    public void setOnExtraInfoListener(CLMediaPlayerWrapper.OnExtraInfoListener listener)
    {
        // not support
    }

    @Override
    public void setDisplay(SurfaceHolder sh)
    {
        // nothing to do
    }

    @Override
    public void setSurface(Surface surface)
    {
        // nothing to do
    }

    @Override
    public void setVideoView(CLVideoView clVideoView)
    {
        // nothing to do
    }

    @Override
    public void setVideoScalingMode(int mode)
    {
        // nothing to do
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException
    {
        // The context is unused. The URI is loaded with the shared options, and success arrives
        // later as MEDIA_PREPARED through VrEventForwarder.
        if (vrView == null)
        {
            Log.d(logTag, "setDataSource() skip!! due to mVrView is null");
        }
        else
        {
            vrView.loadVideo(uri, options);
        }
    }

    /**
     * The headers map is not used, so this loads exactly like the two-argument form.
     */
    @Override
    public void setDataSource(Context context, Uri uri, Map headers) throws IOException
    {
        if (vrView == null)
        {
            Log.d(logTag, "setDataSource() skip!! due to mVrView is null");
        }
        else
        {
            vrView.loadVideo(uri, options);
        }
    }

    @Override
    public void setDataSource(String path) throws IOException
    {
        if (vrView == null)     
        {
            Log.d(logTag, "setDataSource() skip!! due to mVrView is null");
        }
        else
        {
            // The path is turned into a URI with Uri.parse before loading.
            Uri uri = Uri.parse(path);
            vrView.loadVideo(uri, options);
        }
    }

    /**
     * File-descriptor sources are ignored here and nothing is loaded.
     */
    @Override
    public void setDataSource(FileDescriptor fd)
    {
        // user uri for VR video
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length)
    {
        // user uri for VR video
    }

    @Override
    public void start()
    {
        if (vrView == null)
        {
            Log.d(logTag, "start() skip!! due to mVrView is null");
        }
        else
        {
            vrView.playVideo();
        }
    }

    @Override
    public void stop()
    {
        if (vrView == null)
        {
            Log.d(logTag, "stop() skip!! due to mVrView is null");
        }
        else
        {
            // Stopping pauses the view's rendering, whereas pause() pauses the video itself.
            vrView.pauseRendering();
        }
    }

    @Override
    public void pause()
    {
        if (vrView == null)
        {
            Log.d(logTag, "pause() skip!! due to mVrView is null");
        }
        else
        {
            vrView.pauseVideo();
        }
    }

    @Override
    public void setWakeMode(Context context, int mode)
    {
        // nothing to do
    }

    @Override
    public void release()
    {
        Log.i(logTag, "release() mVrView: " + (vrView == null ? "null" : vrView.hashCode()));
        if (vrView != null)
        {
            // The event listener is removed before shutdown, and vrView is then nulled so that
            // later calls take the skip path.
            vrView.setEventListener(null);
            vrView.shutdown();
            vrView = null;
        }
        
        activity = null;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        // nothing to do
    }

    /**
     * Preparation begins with setDataSource and is reported through MEDIA_PREPARED, so both
     * prepare methods are empty.
     */
    @Override
    public void prepare()
    {
        // nothing to do
    }

    @Override
    public void prepareAsync()
    {
        // nothing to do
    }

    @Override
    public int getVideoWidth()
    {
        // not support
        return 0;
    }

    @Override
    public int getVideoHeight()
    {
        // not support
        return 0;
    }

    /**
     * This always returns false, so callers cannot use it to tell playing from paused.
     */
    @Override
    public boolean isPlaying()
    {
        // not support
        return false;
    }

    @Override
    public void seekTo(int msec)
    {
        if (vrView == null)
        {
            Log.d(logTag, "seekTo() skip!! due to mVrView is null");
        }
        else
        {
            // The flag is set before seeking; VrEventForwarder.onNewFrame clears it and posts
            // MEDIA_SEEK_COMPLETE on the next frame.
            seekPending = true;
            vrView.seekTo((long) msec);
        }
    }

    @Override
    public int getCurrentPosition()
    {
        // Returns 0 when there is no view, which reads the same as position zero; the view's long
        // millisecond value is narrowed to int.
        int current = 0;
        if (vrView == null)
        {
            Log.d(logTag, "getCurrentPosition() failed!! due to mVrView is null");
        }
        else
        {
            current = (int) vrView.getCurrentPosition();
        }
        return current;
    }

    @Override
    public int getDuration()
    {
        int total = 0;
        if (vrView == null)
        {
            Log.d(logTag, "getDuration() failed!! due to mVrView is null");
        }
        else
        {
            total = (int) vrView.getDuration();
        }
        return total;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Each known code returns true even when its listener is null, which marks the message as
        // handled; unknown codes are logged and return false.
        boolean callOnCompletion = false;
        switch (msg.what)
        {
            case MEDIA_PREPARED:
                if (onPreparedListener != null)
                {
                    Log.i(logTag, ">>>MEDIA_PREPARED");
                    // Listeners receive null in place of a MediaPlayer, so they must not rely on
                    // that argument.
                    onPreparedListener.onPrepared(null);
                }
                return true;
            case MEDIA_PLAYBACK_COMPLETE:
                if (onCompletionListener != null)
                {
                    Log.i(logTag, ">>>MEDIA_PLAYBACK_COMPLETE");
                    onCompletionListener.onCompletion(null);
                }
                return true;
            case MEDIA_BUFFERING_UPDATE:
                if (onBufferingUpdateListener != null)
                {
                    Log.i(logTag, ">>>MEDIA_BUFFERING_UPDATE" + " >>>>> " + msg.arg1 + "%");
                    // arg1 carries the buffered percent; for example, arg1 of 40 logs "40%" and
                    // reports 40.
                    onBufferingUpdateListener.onBufferingUpdate(null, msg.arg1);
                }
                return true;
            case MEDIA_SEEK_COMPLETE:
                if (onSeekCompleteListener != null)
                {
                    Log.i(logTag, ">>>MEDIA_SEEK_COMPLETE");
                    onSeekCompleteListener.onSeekComplete(null);
                }
                return true;
            case MEDIA_SET_VIDEO_SIZE:
                if (onVideoSizeChangedListener != null)
                {
                    Log.i(logTag, ">>>MEDIA_SET_VIDEO_SIZE");
                    onVideoSizeChangedListener.onVideoSizeChanged(null, msg.arg1, msg.arg2);
                }
                return true;
            case MEDIA_ERROR:
                Log.e(logTag, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                if (onErrorListener != null)
                {
                    // Completion follows an error unless onError returns true. With no error
                    // listener, or with one that returns false for the 0,0 pair sent by
                    // onLoadError, onCompletion is called as well.
                    callOnCompletion = onErrorListener.onError(null, msg.arg1, msg.arg2);
                }
                if (onCompletionListener != null && !callOnCompletion)
                {
                    onCompletionListener.onCompletion(null);
                }
                return true;
            case MEDIA_INFO:
                if (onInfoListener != null)
                {
                    Log.i(logTag, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    onInfoListener.onInfo(null, msg.arg1, msg.arg2);
                }
                return true;
        }

        Log.d(logTag, "Unknown message type " + msg.what);
        return false;
    }

}
