/*
 * Builds a dialog on the UI thread from a title, a message, a cancelable flag and a JSON button
 * array, then shows it through the bridge's dialog field. Each button reports its index to
 * JavaScript when clicked. The button whose text equals the Cancel string also becomes the index
 * reported on dismissal. The finally block always clears the bridge's pending flag, so a failure
 * here does not block the next showDialog call.
 */
package com.torletro.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShowDialogTask implements Runnable {

    final DialogBridge owner;
    final String title;
    final String message;
    final String closeable;
    final String buttonsJson;
    ShowDialogTask(DialogBridge owner, String title, String msg, String isCancelable, String buttons) {
        this.owner = owner;
        this.title = title;
        message = msg;
        closeable = isCancelable;
        buttonsJson = buttons;
    }
    
    @Override
    public final void run() {
        try {
            // Any dialog still open is closed before the new one replaces it in the field.
            if (owner.dialog != null) {
                owner.dialog.dismiss();
            }

            PopupDialogBuilder builder = new PopupDialogBuilder();
            builder.title  = title;
            // The cancelable string counts as true only when it is exactly "true".
            builder.setMessage(message.replaceAll("<br/>", "\n"), closeable.equals("true"));

            owner.dialog = builder.build(owner.host);

            JSONArray buttons = new JSONArray(buttonsJson);
            // Reset so that a previous dialog's Cancel index does not carry over.
            owner.cancelIndex = -1;

            for (int i = 0; i < buttons.length(); ++i) {
                JSONObject button = buttons.getJSONObject(i);
                String text = "";
                if (button.has("text"))
                    text = button.getString("text");

                Button buttonView = (Button)
                        ((LayoutInflater)owner.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.dialog_button, null);
                buttonView.setText(text);
                // If several buttons match the Cancel text, the last one's index is kept.
                if (App.getResString(R.string.Cancel).equals(text))
                    owner.cancelIndex = i;
                String index = Integer.toString(i);
                buttonView.setOnClickListener(new ShowDialogButtonListener(this, index));
                // For example, a two-button array appends both buttons with margins, while a
                // one-button array uses the plain append.
                if (buttons.length() > 1) {
                    builder.appendButtonWithMargin(buttonView);
                } else {
                    builder.appendButton(buttonView);
                }
            }

            if (owner.cancelIndex >= 0) {
                owner.dialog.dismissListener = owner.dismissCallback;
            }
            
            owner.dialog.show();
        }
        catch (Throwable t) {
            // Throwable also covers JSON parse errors and null strings; in every failure case the
            // dialog field ends up null.
            Log.e(DialogBridge.TAG, "Cannot showDialog: " + t.getLocalizedMessage(), t);
            owner.dialog = null;
        }
        finally {
            synchronized (owner) {
                owner.pending = false;
            }
        }
    }
}
