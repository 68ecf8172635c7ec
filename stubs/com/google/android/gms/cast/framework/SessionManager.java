// Stand-in for the Cast framework's SessionManager: no cast session is ever started.
package com.google.android.gms.cast.framework;

public final class SessionManager {
    SessionManager() {
    }

    /** Null: there is no session. */
    public CastSession getCurrentCastSession() {
        return null;
    }
}
