/*
 * Builds and shows a popup dialog on the UI thread with up to two optional buttons, and stores it
 * in the bridge's dialog field so later dismiss calls can close it. DialogBridge's six-argument
 * showBlockDialog posts this task. Each non-null label produces an inflated button, and that
 * button's listener is attached only when it is non-null. Any exception during building is logged,
 * and the bridge's dialog is then dismissed and cleared.
 */
package com.torletro.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torletro.powerdvd.PDA111031_01.R;

import java.util.ArrayList;
import java.util.List;

final class BlockingDialogTask implements Runnable {

    final String title;
    final String message;
    final String positiveLabel;
    final View.OnClickListener positiveListener;
    final String negativeLabel;
    final View.OnClickListener negativeListener;
    final DialogBridge owner;
    
    BlockingDialogTask(String title, String message,
            String positiveLabel, View.OnClickListener positiveListener,
            String negativeLabel, View.OnClickListener negativeListener,
            DialogBridge owner) {
        this.title = title;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.positiveListener = positiveListener;
        this.negativeLabel = negativeLabel;
        this.negativeListener = negativeListener;
        this.owner = owner;
    }
    
    @Override
    public void run() {
        try {
            PopupDialogBuilder builder = new PopupDialogBuilder();
            builder.title = title;
            // HTML line breaks in the message become newlines. The second argument is false here,
            // where ShowDialogTask passes its cancelable flag.
            builder.setMessage(message.replaceAll("<br/>", "\n"), false);
    
            owner.dialog = builder.build(owner.host);
            // When build returns null, all button work is skipped and nothing is shown.
            if (owner.dialog != null) {
                LayoutInflater inflater = (LayoutInflater) owner.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
                List buttons = new ArrayList();
    
                if (positiveLabel != null) {
                    Button button = (Button)inflater.inflate(R.layout.dialog_button, null);
                    button.setText(positiveLabel);
    
                    if (positiveListener != null) {
                        button.setOnClickListener(positiveListener);
                    }
    
                    buttons.add(button);
                }
    
                if (negativeLabel != null) {
                    Button button = (Button)inflater.inflate(R.layout.dialog_button, null);
                    button.setText(negativeLabel);
                    if (negativeListener != null) {
                        button.setOnClickListener(negativeListener);
                    }
                    buttons.add(button);
                }
    
                // With both labels set, buttons.size() is 2, so each button is added with the true
                // flag. A lone button is added with false, and with no labels no button is added.
                for (int i = 0; i < buttons.size(); ++i) {
                    builder.addButton((View)buttons.get(i), buttons.size() > 1);
                }
    
                owner.dialog.show();
            }
        }
        catch (Exception e) {
            Log.e(DialogBridge.TAG, "Cannot show blocking dialog", e);
            owner.dismissDialog();
        }
    }
}
