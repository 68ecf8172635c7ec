/*
 * A timer task that sends a service's queued property changes and then clears pendingTask, so a
 * later change can schedule a new send.
 */
package com.torletro.dms.access;

import java.util.TimerTask;

/**
 * Notification timer task for properties.
 */
public final class NotifyTask extends TimerTask
{
  final UPnPService service;
  
  public NotifyTask(UPnPService service_)
  {
    service = service_;
  }

  @Override
  public final void run()
  {
    this.service.sendNotifyNow();
    this.service.pendingTask = null;
  }

}
