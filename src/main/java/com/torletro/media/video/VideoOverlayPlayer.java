/*
 * Drives timed-text overlay rendering from a player's position on a dedicated handler thread.
 * start and stop only post messages. While playing, each MSG_UPDATE reads the player position,
 * multiplies it by 1000, passes it to the renderer and reschedules itself after 200 ms. The loop
 * ends once mPlaying is false. mPlaying is read and written only in handleMessage, on the handler
 * thread.
 */
package com.torletro.media.video;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.CLTimedTextRenderer;
import com.torletro.media.InternalVideoOverlayPlayer;

final class VideoOverlayPlayer extends InternalVideoOverlayPlayer implements Handler.Callback
{
    /*****
     * Constants and members.
     ****/ //region

    private static final String TAG = "VideoOverlayPlayer";
    private static final boolean DEBUG = false;
    private static final long UPDATE_INTERVAL_MS = 200;

    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_UPDATE = 3;

    private final CLMediaPlayerWrapper mPlayer;
    private final Handler mHandler;
    private final VideoOverlayView mView;
    private final VideoOverlayRenderer mRenderer;
    private boolean mPlaying;

    //endregion

    /*****
     * Constructors.
     ****/ //region

    VideoOverlayPlayer( CLMediaPlayerWrapper player
                      , VideoOverlayView view
                      )
    {
        mRenderer = new VideoOverlayRenderer();
        mPlayer = player;
        mView = view;
        mView.setRenderer(mRenderer);

        // Each instance owns its own thread; release quits its looper.
        HandlerThread t = new HandlerThread(TAG);
        t.start();
        mHandler = new Handler(t.getLooper(), this);
    }

    //endregion

    /*****
     * InternalVideoOverlayPlayer implementation.
     ****/ //region


    @Override
    protected final void start()
    {
        mHandler.sendEmptyMessage(MSG_START);
    }

    @Override
    protected final void stop()
    {
        // Removing every pending message first keeps a queued update or start from running after
        // MSG_STOP.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    protected final void release()
    {
        // Quitting the looper stops message handling before the renderer is released and detached
        // from the view.
        mHandler.getLooper().quit();

        mRenderer.release();
        mView.setRenderer(null);
    }

    @Override
    protected final CLTimedTextRenderer getTimedTextRenderer()
    {
        return mRenderer;
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_START:
                mPlaying = true;
                // falls through to the first update
            case MSG_UPDATE:
                if (mPlaying) {
                    // For example, a position of 1500 becomes 1500000.
                    final long position = mPlayer.getCurrentPosition() * 1000L;
                    mRenderer.setRenderAtTime(position);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE, UPDATE_INTERVAL_MS);
                }
                return true;
            case MSG_STOP:
                mPlaying = false;
                return true;
        }
        // Unknown message codes are reported as not handled.
        return false;
    }

    //endregion
}
