/*
 * Carries a context and the negative listener that ActivateDialog calls on cancel and on back.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

public final class DialogConfig
{
  public Context context;
  public DialogInterface.OnClickListener negativeListener;

  public DialogConfig(Context context)
  {
    this.context = context;
  }
}
