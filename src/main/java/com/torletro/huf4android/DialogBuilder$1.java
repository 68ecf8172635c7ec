/*
 * Click listener that turns a view click into a back press on the dialog it holds, so
 * CustomDialog's back-key rules apply.
 */
package com.torletro.huf4android;

import android.view.View;

public final class DialogBuilder$1 implements View.OnClickListener {
    
    @Override
    public final void onClick(View v) {
        dialog.onBackPressed();
    }
    
    public DialogBuilder$1(DialogBuilder dialogbuilder, CustomDialog customdialog) {
        builder = dialogbuilder;
        dialog = customdialog;
    }

    final DialogBuilder builder;
    final CustomDialog dialog;
}
