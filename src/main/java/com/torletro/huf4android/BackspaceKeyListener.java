/*
 * Handles backspace in one activation-code field. It refreshes the positive button, then either
 * consumes the event and clears the builder's suppressBackspace flag if it was set, or, in an
 * empty field after the first, moves focus to the field whose id is one lower.
 */
package com.torletro.huf4android;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

final class BackspaceKeyListener
  implements View.OnKeyListener
{
  final ActivateDialogBuilder builder;
  final KeyBlockingDialog dialog;
  final LinearLayout layout;
  final int index;
  final View rootView;
  final EditText editText;

  BackspaceKeyListener(ActivateDialogBuilder builder, KeyBlockingDialog dialog, LinearLayout layout, int index, View rootView, EditText editText)
  {
    this.builder = builder;
    this.dialog = dialog;
    this.layout = layout;
    this.index = index;
    this.rootView = rootView;
    this.editText = editText;
  }

  @Override
  public final boolean onKey(View view, int keyCode, KeyEvent event)
  {
    boolean handled = false;
    // 67 is KEYCODE_DEL
    if (keyCode == 67)
    {
      // The key action is not checked, so this runs for both the down and the up event of one
      // press.
      this.dialog.buttonOne.setEnabled(ActivateDialogBuilder.allFieldsFilled(this.layout));
      if (this.builder.suppressBackspace)
      {
        this.builder.suppressBackspace = false;
        handled = true;
      }
      else if ((this.index > 0) && (((EditText)view).getText().length() <= 0))
      {
        // Empty field: move back to the previous one.
        EditText previous = (EditText)this.rootView.findViewById(this.editText.getId() - 1);
        if (previous != null)
          previous.requestFocus();
        handled = true;
      }
    }
    return handled;
  }
}
