package com.torletro.media2;

/**
 * Paddings of a grid, in pixels. The label names a spec for logs; an array gives left, top, right
 * and bottom in that order.
 */
public final class FolderStyle {
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;

    private String label = "";

    public FolderStyle(String label) {
        this.label = label;
    }

    /**
     * The array needs at least four entries, or it throws; extra entries are ignored and the label
     * stays empty.
     */
    public FolderStyle(int[] paddings) {
        left = paddings[0];
        top = paddings[1];
        right = paddings[2];
        bottom = paddings[3];
    }

    @Override
    public String toString() {
        return label + " [" + left + "," + top + "," + right + "," + bottom + "]";
    }
}
