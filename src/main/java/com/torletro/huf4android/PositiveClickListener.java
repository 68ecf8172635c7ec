/*
 * Forwards a click to the builder's positiveListener with code -1, BUTTON_POSITIVE; it does not
 * dismiss the dialog itself.
 */
package com.torletro.huf4android;

import android.view.View;

final class PositiveClickListener
  implements View.OnClickListener
{
  final ActivateDialogBuilder builder;
  final KeyBlockingDialog dialog;

  PositiveClickListener(ActivateDialogBuilder builder, KeyBlockingDialog dialog)
  {
    this.builder = builder;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View view)
  {
    this.builder.positiveListener.onClick(this.dialog, -1);
  }
}
