/*
 * Runnable that passes its stored flag to the owner's stopDms, so stopDmsAsync can run that stop
 * and its thread joins off the caller's thread.
 */
package com.torletro.dms.access;

final class StopDmsTask
        implements Runnable
{
    final UpnpMediaServerManager owner;
    private final Boolean notifyOnStop;

    StopDmsTask(UpnpMediaServerManager paramUpnpMediaServerManager, Boolean paramBoolean)
    {
        this.owner = paramUpnpMediaServerManager;
        this.notifyOnStop = paramBoolean;
    }

    @Override
    public final void run()
    {
        this.owner.stopDms(this.notifyOnStop);
    }
}
