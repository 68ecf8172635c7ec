/*
 * Collects title, message, button texts and listeners, and learn-more and close flags, then
 * createDialog inflates the welcomedialog layout and wires them into a new WelcomeDialog. Setters
 * return the builder for chaining, while title and showCloseButton are set directly as
 * package-private fields. The dialog keeps a reference to the builder, so cancel and back press
 * read negativeListener from it at that moment.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

public final class WelcomeDialogBuilder {
    private Context context;
    DialogInterface.OnClickListener negativeListener;
    DialogInterface.OnClickListener positiveListener;

    boolean showCloseButton = false;

    private String message;
    private String negativeText;
    private String positiveText;

    private boolean messageRed = false;
    private boolean showLearnMore = false;

    String title;


    public WelcomeDialogBuilder(Context context) {
        this.context = context;
    }

    public final WelcomeDialogBuilder setMessage(String message, Boolean red) {
        this.message = message;
        // The Boolean is unboxed, so passing null throws NullPointerException.
        this.messageRed = red;
        return this;
    }

    public final WelcomeDialogBuilder setShowLearnMore(String param) {
        // Accepts "1" or "true" in any letter case; null or any other text turns the link off.
        this.showLearnMore = param != null && ("1".equalsIgnoreCase(param) || "true".equalsIgnoreCase(param));
        return this;
    }

    public final WelcomeDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public final WelcomeDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public final WelcomeDialog createDialog() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Created before the views are wired so the click handlers below can capture it.
        final WelcomeDialog dialog = new WelcomeDialog(this.context, this);
        View layout = inflater.inflate(R.layout.welcomedialog, null);
        dialog.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(layout);

        // With no title, the layout's own text is kept.
        if (this.title != null) {
            ((TextView) layout.findViewById(R.id.welcomedialog_title)).setText(this.title);
        }

        dialog.positiveButton = (Button) layout.findViewById(R.id.welcomedialog_positiveButton);
        // A button without text is hidden; a button with text but no listener is shown and does
        // nothing when clicked.
        if (this.positiveText != null) {
            dialog.positiveButton.setText(this.positiveText);
            if (this.positiveListener != null) {
                dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View v) {
                        // -1 matches BUTTON_POSITIVE; the click does not dismiss the dialog, so
                        // the listener must do that if needed.
                        WelcomeDialogBuilder.this.positiveListener.onClick(dialog, -1);
                    }
                });
            }
        } else {
            dialog.positiveButton.setVisibility(View.GONE);
        }

        dialog.negativeButton = (Button) layout.findViewById(R.id.welcomedialog_negativeButton);
        if (this.negativeText != null) {
            dialog.negativeButton.setText(this.negativeText);
            if (this.negativeListener != null) {
                dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View v) {
                        WelcomeDialogBuilder.this.negativeListener.onClick(dialog, -2);
                    }
                });
            }
        } else {
            dialog.negativeButton.setVisibility(View.GONE);
        }

        // With no message, the layout's own text is kept.
        if (this.message != null) {
            TextView message = (TextView) layout.findViewById(R.id.welcomedialog_message);
            message.setText(this.message);
            if (messageRed) {
                message.setTextColor(Color.RED);
            }
        }

        TextView messageLink = (TextView) layout.findViewById(R.id.welcomedialog_messageLink);
        // Null checks let layouts without a link or close button still work.
        if (messageLink != null) {
            if (showLearnMore) {
                messageLink.setMovementMethod(LinkMovementMethod.getInstance());
                StringBuilder sb = new StringBuilder();
                // The link target and text come from string resources; LinkMovementMethod makes
                // the anchor clickable.
                sb.append("<a href=\"").append(context.getString(R.string.learning_link)).append("\">")
                        .append(context.getString(R.string.Learn_more_about_PowerDVD_Ultra_PC_Version)).append("</a>");
                messageLink.setText(Html.fromHtml(sb.toString()));
            } else {
                messageLink.setVisibility(View.GONE);
            }
        }

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.welcomedialog_close);
        if (closeButton != null) {
            if (showCloseButton) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reuses back-press handling, so closing only dismisses when activity is
                        // set and notifies the negative listener only if cancelOnBackPress is
                        // true.
                        dialog.onBackPressed();
                    }
                });
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }

        return dialog;
    }
}
