/*
 * Requests to open a path, optionally with a SyncState or with a callback that receives the
 * result.
 */
package com.torletro.browser;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.model.SyncState;

public abstract interface CloudListener
{
  public abstract void open(String paramString);

  public abstract void openWithInfo(String paramString, SyncState paramSyncState);

  public abstract void openWithCallback(String paramString, ResultCallback2 paramResultCallback2);
}
