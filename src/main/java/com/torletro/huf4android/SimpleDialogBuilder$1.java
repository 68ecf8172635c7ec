/*
 * Click listener that sends BUTTON_POSITIVE to the builder's positive listener; it reads
 * builder.dialog at click time, so the dialog must be stored there first.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;
import android.view.View;

final class SimpleDialogBuilder$1 implements View.OnClickListener {

    final SimpleDialogBuilder builder;
    
    @Override
    public final void onClick(View v) {
      builder.positiveListener.onClick(builder.dialog, DialogInterface.BUTTON_POSITIVE);
    }
    
    SimpleDialogBuilder$1(SimpleDialogBuilder simpledialogbuilder) {
      builder = simpledialogbuilder;
    }
}
