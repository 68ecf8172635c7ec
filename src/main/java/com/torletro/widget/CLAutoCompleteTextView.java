/*
 * AutoCompleteTextView with a clear icon at its right edge: the icon appears while there is text,
 * and a touch in the right-hand strip empties the field.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.torletro.powerdvd.PDA111031_01.R;

public class CLAutoCompleteTextView extends AutoCompleteTextView {

    public Context context;
    /**
     * Field initializers run after the superclass constructor, so the icon exists before
     * setupClearButton sizes it.
     */
    public Drawable clearIcon = getResources().getDrawable(R.drawable.ico_clear);

    public CLAutoCompleteTextView(Context context) {

        super(context);

        this.context = context;

        setupClearButton();

    }

    public CLAutoCompleteTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        setupClearButton();

    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {

        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Only pure insertions or deletions update the icon; for example typing the first
        // character (lengthBefore 0) shows it, and deleting the last one (lengthAfter 0) hides it.
        if(lengthBefore == 0 || lengthAfter == 0) {

            if(getText().toString().length() > 0) {

                setCompoundDrawables(null, null,
                        clearIcon, null);

            } else {

                setCompoundDrawables(null, null, null, null);

            }

        }

    }

    private void setupClearButton() {

        float density = context.getResources().getDisplayMetrics().density;

        // setCompoundDrawables draws with the drawable's own bounds, so a 30 dp square is set
        // here.
        clearIcon.setBounds(0, 0, (int) (density * 30), (int) (density * 30));

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                CLAutoCompleteTextView et = CLAutoCompleteTextView.this;

                // The hit area is the drawable's minimum width measured in from the right padding,
                // not the 30 dp bounds.
                if (event.getX() > et.getWidth() - et.getPaddingRight()
                        - clearIcon.getMinimumWidth()) {

                    et.setText("");

                }

                return false;

            }

        });

    }

}
