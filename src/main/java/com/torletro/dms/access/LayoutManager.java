package com.torletro.dms.access;

import java.util.TimerTask;

/**
 * Retries a failed HTTP server start (and the DMS start it was part of) once its timer fires.
 */
final class LayoutManager extends TimerTask
{
    final UpnpMediaServerManager owner;
    private final String callbackName;
    private final boolean isDmsStart;

    LayoutManager(UpnpMediaServerManager owner, String callbackName, boolean isDmsStart)
    {
        this.owner = owner;
        this.callbackName = callbackName;
        this.isDmsStart = isDmsStart;
    }

    @Override
    public final void run()
    {
        // The reference is cleared first so that startHttpServer can schedule a fresh retry if
        // this attempt fails too.
        this.owner.restartTimer = null;
        this.owner.startHttpServer(this.callbackName, Boolean.valueOf(this.isDmsStart));
    }
}
