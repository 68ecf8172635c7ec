/*
 * ArrayAdapter that renders each item in the bottomdevice_item layout and shows the selected one
 * in bold when the row is a TextView.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

import java.util.ArrayList;

public class BottomDeviceAdapter extends ArrayAdapter {
    private static final String TAG = BottomDeviceAdapter.class.getSimpleName();
    /**
     * Index of the bold row; -1 matches no position, so every row is normal until a caller sets it
     * along with selectedText.
     */
    public int selectedPosition = -1;
    public String selectedText = "";

    public BottomDeviceAdapter(Context context, ArrayList params) {
        super(context, R.layout.bottomdevice_item, params);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Passing null instead of convertView makes ArrayAdapter inflate a new row each time, so
        // no typeface left from a recycled row carries over.
        View view = super.getView(position, null, parent);
        if(!(view instanceof TextView)) {
            return view;
        }
        TextView tv = (TextView)view;

        // bold only the selected item whose text still matches
        Typeface oldTf = tv.getTypeface();
        if (selectedPosition == position && selectedText.equals(tv.getText())) {
            tv.setTypeface(oldTf, Typeface.BOLD);
        } else {
            tv.setTypeface(oldTf, Typeface.NORMAL);
        }

        return view;
    }
}
