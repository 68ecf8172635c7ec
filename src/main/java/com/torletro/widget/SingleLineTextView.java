package com.torletro.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that keeps its text on one line and ends it with an ellipsis when it does not fit.
 */
public class SingleLineTextView extends TextView {

    public SingleLineTextView(Context context) {
        this(context, null);
    }

    public SingleLineTextView(Context context, AttributeSet attrs) {
        // textViewStyle keeps the theme's TextView style, the same default TextView's own
        // two-argument constructor uses.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // These are set after super, so they override any lines or ellipsize given in XML.
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
