// Stand-in for the Cast framework's CastSession: a session with a cast device. None is ever
// started here, so no instance exists.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastSession {
    public abstract boolean isConnected();

    public abstract RemoteMediaClient getRemoteMediaClient();
}
