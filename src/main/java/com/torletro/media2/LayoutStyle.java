/*
 * Mutable set of layout and drawing parameters for one kind of item, where -1 marks an unset id or
 * count and 0 an unset size. The label is only what toString shows.
 */
package com.torletro.media2;

import android.graphics.RectF;

public final class LayoutStyle {
    public int sourceId  = -1;
    public int sourceType = -1;
    public float zoom = 1.0f;

    public int    sortOrder      = -1;
    public int    groupId        = -1;
    public int    offset         =  0;
    public int    columns        =  1;
    public int    alignment      = -1;
    public RectF  bounds         = null;
    public float  paddingX       = 0f;
    public float  paddingY       = 0f;
    public int    maxLines       = -1;
    public float  textSize       = 0f;
    public float  lineSpacing    = 0f;
    public float  shadowX        = 0f;
    public float  shadowY        = 0f;
    public float  spacingX       = 0f;
    public float  spacingY       = 0f;
    public int    gravity        =  0;
    public int    dividerId      = -1;
    public int    backgroundId   = -1;
    public int    iconId         = -1;
    public float  marginLeft     = 0f;
    public float  marginTop      = 0f;
    public float  marginRight    = 0f;
    public float  marginBottom   = 0f;
    public int    alpha          = 50 ;
    /** Edge length of one item slot in pixels, which the thumbnail loader decodes for; 0 when not set. */
    public int    slotSize       = 0;

    private String label = "";

    /**
     * Copies only some fields: zoom, maxLines, textSize, lineSpacing, shadowX, shadowY and
     * slotSize keep their defaults, and bounds refers to the same RectF as source, so changing
     * that rectangle changes both styles.
     */
    public LayoutStyle(LayoutStyle source, String label) {
        this.sourceId = source.sourceId;
        this.sourceType = source.sourceType;
        this.sortOrder = source.sortOrder;
        this.groupId = source.groupId;
        this.offset = source.offset;
        this.bounds = source.bounds;
        this.alignment = source.alignment;
        this.paddingX = source.paddingX;
        this.paddingY = source.paddingY;
        this.spacingX = source.spacingX;
        this.spacingY = source.spacingY;
        this.dividerId = source.dividerId;
        this.marginLeft = source.marginLeft;
        this.marginTop = source.marginTop;
        this.marginRight = source.marginRight;
        this.marginBottom = source.marginBottom;
        this.columns = source.columns;
        this.backgroundId = source.backgroundId;
        this.iconId = source.iconId;
        this.gravity = source.gravity;
        this.alpha = source.alpha;
        this.label = label;
    }

    /**
     * Every parameter keeps its field default, for example one column and alpha 50.
     */
    public LayoutStyle(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
