package com.torletro.widget;

/**
 *  the label and value of selection
 */
public final class LabelValue {

    /**
     * A pair is fixed at construction. Both fields are final and public.
     */
    public final int value; // selection value
    public final String label; // show the label of selection

    public LabelValue(final String mLabel, final int mValue) {
        this.label = mLabel;
        this.value = mValue;
    }

}
