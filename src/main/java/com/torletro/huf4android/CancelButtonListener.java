/*
 * Click handler that treats a button press like back by calling the dialog's onBackPressed.
 */
package com.torletro.huf4android;

import android.view.View;

public final class CancelButtonListener
  implements View.OnClickListener
{
  final DialogConfig config;
  final ActivateDialog dialog;

  public CancelButtonListener(DialogConfig config, ActivateDialog dialog)
  {
    this.config = config;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View view)
  {
    this.dialog.onBackPressed();
  }
}
