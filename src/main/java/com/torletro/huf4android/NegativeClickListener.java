/*
 * Forwards a click to the builder's negativeListener with code -2, BUTTON_NEGATIVE; it does not
 * dismiss the dialog itself.
 */
package com.torletro.huf4android;

import android.view.View;

final class NegativeClickListener
  implements View.OnClickListener
{
  final ActivateDialogBuilder builder;
  final KeyBlockingDialog dialog;

  NegativeClickListener(ActivateDialogBuilder builder, KeyBlockingDialog dialog)
  {
    this.builder = builder;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View view)
  {
    this.builder.negativeListener.onClick(this.dialog, -2);
  }
}
