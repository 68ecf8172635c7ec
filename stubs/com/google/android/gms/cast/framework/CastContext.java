// Stand-in for the Cast framework's CastContext. With no cast devices (MediaRouter has no routes)
// no session is ever started.
package com.google.android.gms.cast.framework;

import android.content.Context;

public final class CastContext {
    private static CastContext instance;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    /**
     * No OptionsProvider is read here, unlike the Cast framework, which fails when the manifest
     * names none.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
