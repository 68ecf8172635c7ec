package com.torletro.media;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.StateSet.State;

import java.lang.ref.WeakReference;

/**
 * Holds the session weakly so the surface holder does not keep it alive; once the session is gone
 * the callback removes itself.
 */
class SurfaceCallback implements SurfaceHolder.Callback {

    private static final String TAG = "MediaSession";
    
    private final WeakReference mSession;
    
    SurfaceCallback(MediaSession session) {
        mSession = new WeakReference(session);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        onNewSurface(holder, holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        onNewSurface(holder, null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged format: " + format + " dimension: " + width + "x" + height);
        MediaSession session = (MediaSession) mSession.get();
        if (session == null) {
            holder.removeCallback(this);
        }
    }

    /**
     * Synchronized on the session to pair with the wait() in prepareVideoPresenter. While init
     * waits, only a non-null surface wakes it; otherwise the decoder is moved to the new surface,
     * or stopped when the surface is null.
     */
    private void onNewSurface(SurfaceHolder holder, Surface surface) {
        MediaSession session = (MediaSession) mSession.get();
        if (session != null) {
            synchronized (session) {
                if (session.mState.contains(State.WANT_SURFACE)) {
                    // The session is waiting for a surface
                    if (surface != null) {
                        Log.d(TAG, "Got a surface!");
                        session.mState.remove(State.WANT_SURFACE);
                        session.notifyAll();
                    }
                } else {
                    // restartVideoDecoder() skips the restart when the decoder cannot render to the surface
                    session.restartVideoDecoder(surface);
                }
            }
        } else {
            holder.removeCallback(this);
        }
    }
}
