/*
 * Text watcher for one activation-code field. After every change it enables the positive button
 * only when all fields hold text, sets the builder's suppressBackspace flag when the field becomes
 * empty, and otherwise moves focus to the field whose id is one higher.
 */
package com.torletro.huf4android;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

final class CodeTextWatcher
  implements TextWatcher
{
  final ActivateDialogBuilder builder;
  final KeyBlockingDialog dialog;
  final LinearLayout layout;
  final View rootView;
  final EditText editText;

  CodeTextWatcher(ActivateDialogBuilder builder, KeyBlockingDialog dialog, LinearLayout layout, View rootView, EditText editText)
  {
    this.builder = builder;
    this.dialog = dialog;
    this.layout = layout;
    this.rootView = rootView;
    this.editText = editText;
  }

  @Override
  public final void afterTextChanged(Editable editable)
  {
  }

  @Override
  public final void beforeTextChanged(CharSequence text, int start, int count, int after)
  {
  }

  @Override
  public final void onTextChanged(CharSequence text, int start, int before, int count)
  {
    this.dialog.buttonOne.setEnabled(ActivateDialogBuilder.allFieldsFilled(this.layout));
    if (text.length() <= 0)
    {
      // The flag makes BackspaceKeyListener consume the next backspace event instead of moving
      // back a field.
      this.builder.suppressBackspace = true;
    }
    else
    {
      // Field filled: move on to the next one.
      EditText next = (EditText)this.rootView.findViewById(this.editText.getId() + 1);
      if (next != null)
        next.requestFocus();
    }
  }
}
