package com.torletro.player;

import android.os.Binder;
import android.os.IBinder;

/**
 * Binder side of a {@link ServicePlayerListener}; the service calls it in this process.
 */
public abstract class ServicePlayerListenerStub extends Binder implements ServicePlayerListener {
    static final String DESCRIPTOR = "com.torletro.player.ServicePlayerListener";

    public ServicePlayerListenerStub() {
        // Registering under DESCRIPTOR lets queryLocalInterface on this binder return the listener
        // itself.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
