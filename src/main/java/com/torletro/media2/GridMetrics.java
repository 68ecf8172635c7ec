/*
 * Mutable record of one grid cell: row, column, index, position, scale, size and selection.
 */
package com.torletro.media2;

 public final class GridMetrics {
    public int row;
    public int column;
    public int index;
    public float x;
    public float y;
    public float scale;
    public float width;
    public float height;
    public boolean selected = false;
 }
