/*
 * Dialog whose cancel and back actions both call the negative listener in its DialogConfig with
 * code -2, DialogInterface.BUTTON_NEGATIVE, before closing; it also swallows first presses of the
 * search and menu keys.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

import com.torletro.powerdvd.PDA111031_01.R;

public final class ActivateDialog extends Dialog
{
  public boolean dismissOnBack;
  private DialogConfig config;
  public Activity activity;

  public ActivateDialog(Context context, DialogConfig config)
  {
    super(context, R.style.Dialog);
    this.config = config;
  }

  @Override
  public final void cancel()
  {
    this.config.negativeListener.onClick(this, -2);
    super.cancel();
  }

  @Override
  public final void onBackPressed()
  {
    // Back does nothing until activity is set; then it dismisses rather than cancels, so the
    // listener is called only once.
    if (this.activity != null)
    {
      this.config.negativeListener.onClick(this, -2);
      dismiss();
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Swallow the first press of the search (84) and menu (82) keys.
    if (((keyCode != 84) && (keyCode != 82)) || (event.getRepeatCount() != 0))
      return super.onKeyDown(keyCode, event);
    return true;
  }
}
