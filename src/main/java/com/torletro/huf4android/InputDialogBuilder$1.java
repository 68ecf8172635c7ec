/*
 * Click listener that sends BUTTON_POSITIVE and the dialog to the builder's positive listener; it
 * does not dismiss the dialog itself.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;
import android.view.View;

final class InputDialogBuilder$1 implements View.OnClickListener {
    final InputDialogBuilder builder;
    final InputDialog dialog;
    
    @Override
    public final void onClick(View v) {
      builder.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }
    
    InputDialogBuilder$1(InputDialogBuilder inputdialogbuilder, InputDialog inputdialog) {
      builder = inputdialogbuilder;
      dialog = inputdialog;
    }
}
