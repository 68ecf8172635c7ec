/*
 * Click listener that sends BUTTON_NEGATIVE and the dialog to the builder's negative listener;
 * closing the dialog is left to that listener.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;
import android.view.View;

final class InputDialogBuilder$2 implements View.OnClickListener {
    final InputDialogBuilder builder;
    final InputDialog dialog;
    
    @Override
    public final void onClick(View v) {
      builder.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
    
    InputDialogBuilder$2(InputDialogBuilder inputdialogbuilder, InputDialog inputdialog) {
      builder = inputdialogbuilder;
      dialog = inputdialog;
    }
}
