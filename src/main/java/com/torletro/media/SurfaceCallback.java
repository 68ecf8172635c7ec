/*
 * Forwards surface lifecycle events from a SurfaceHolder to a MediaSession or MediaSession2.
 * Creation passes the new surface and destruction passes null; the session is either woken from
 * its wait for a first surface or has its video decoder restarted on the new surface, or torn down
 * for null. Once the weakly held session has been collected, the next event unregisters this
 * callback from the holder.
 */
package com.torletro.media;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.StateSet.State;

import java.lang.ref.WeakReference;

/**
 * Holds the session (a MediaSession or a MediaSession2) weakly so the surface holder does not keep
 * it alive; once the session is gone the callback removes itself.
 */
class SurfaceCallback implements SurfaceHolder.Callback {

    private static final String TAG = "MediaSession";
    
    /**
     * A raw WeakReference lets one field hold either session type; callers dispatch with
     * instanceof.
     */
    private final WeakReference mSession;
    
    SurfaceCallback(MediaSession session) {
        mSession = new WeakReference(session);
    }

    SurfaceCallback(MediaSession2 session) {
        mSession = new WeakReference(session);
    }

    private String tag() {
        // Chooses the log tag from the session's type; a collected session logs under the
        // MediaSession tag.
        return mSession.get() instanceof MediaSession2 ? "MediaSession2" : TAG;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(tag(), "surfaceCreated");
        onNewSurface(holder, holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(tag(), "surfaceDestroyed");
        onNewSurface(holder, null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(tag(), "surfaceChanged format: " + format + " dimension: " + width + "x" + height);
        // Remove dead reference if necessary.
        if (mSession.get() == null) {
            holder.removeCallback(this);
        }
    }

    private void onNewSurface(SurfaceHolder holder, Surface surface) {
        final Object session = mSession.get();
        // MediaSession2 is tested first, so any other live object is treated as a MediaSession.
        if (session instanceof MediaSession2) {
            onNewSurface((MediaSession2) session, surface);
        } else if (session != null) {
            onNewSurface((MediaSession) session, surface);
        } else {
            // Remove dead reference.
            holder.removeCallback(this);
        }
    }

    private void onNewSurface(MediaSession session, Surface surface) {
        // Locking the session lets this block run while prepareVideoPresenter is parked in wait(),
        // and notifyAll wakes it to recheck the surface.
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
    }

    private void onNewSurface(MediaSession2 session, Surface surface) {
        synchronized(session) {
            if (session.mState.contains(StateSet.State.WANT_SURFACE)) {
                if (surface != null) {
                    Log.d("MediaSession2", "Got a surface!");
                    session.mState.remove(StateSet.State.WANT_SURFACE);
                    session.notifyAll();
                }
            } else {
                session.restartVideoDecoder(surface);
            }
        }
    }
}
