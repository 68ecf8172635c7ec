/*
 * Text watcher that keeps the dialog's okButton enabled only while the text has at least
 * builder.minLength characters.
 */
package com.torletro.huf4android;

import android.text.Editable;
import android.text.TextWatcher;

final class InputDialogBuilder$3 implements TextWatcher {
    final InputDialogBuilder builder;
    final InputDialog dialog;
    
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // For example, with minLength 3, "ab" disables the button and "abc" enables it; a
        // minLength of 0 or less keeps it enabled.
        if (s.toString().length() < builder.minLength) {
          dialog.okButton.setEnabled(false);
        }
        else {
          dialog.okButton.setEnabled(true);
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {}

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    InputDialogBuilder$3(InputDialogBuilder inputdialogbuilder, InputDialog inputdialog) {
      builder = inputdialogbuilder;
      dialog = inputdialog;
    }
}
