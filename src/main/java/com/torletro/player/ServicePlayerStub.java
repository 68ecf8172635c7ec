package com.torletro.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder that MusicService returns from onBind; clients in this process get it back as their
 * {@link IAudioService} through {@link #asInterface(IBinder)}.
 */
public abstract class ServicePlayerStub extends Binder implements IAudioService {
    static final String DESCRIPTOR = "com.torletro.player.IAudioService";

    public ServicePlayerStub() {
        attachInterface(this, DESCRIPTOR);
    }

    /** The service behind the binder, or null when the binder is not a MusicService one. */
    public static IAudioService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // Only an in-process binder answers queryLocalInterface; a remote proxy gives null here,
        // as does a binder with another descriptor.
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        // The instanceof check also rejects a local interface under this descriptor that is not an
        // IAudioService.
        return local instanceof IAudioService ? (IAudioService) local : null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
