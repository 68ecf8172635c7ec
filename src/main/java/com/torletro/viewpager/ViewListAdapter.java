/*
 * Pager adapter over a list of ready-made Views. Each position shows the View stored at that
 * index, and the View itself serves as the page key, so instantiateItem only attaches it and
 * destroyItem only detaches it. Optional per-position widths let pages be narrower or wider than
 * the pager.
 */
package com.torletro.viewpager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

//=============================================================================
/**
 *	This class interacts with ViewPager	to display correct views at each position.
 *
 */
public final class ViewListAdapter extends PagerAdapter {

    /**
     * Holds View objects; a page's position is its index here, so reordering this list reorders
     * the pages.
     */
    public ArrayList views = new ArrayList();
    /**
     * Maps position to a Float width; positions without an entry are full width.
     */
    private SparseArray pageWidths = new SparseArray();

    //=========================================================================
    public final void clear() {
        this.views.clear();
        this.pageWidths.clear();
    }

    //=========================================================================
    /**
     *  set page width of each position of ViewPager.
     *  <p/>
     *  @param  position : position
     *  @param  width : page width
     */
    public final void setPageWidth(final int position, final float width) {
        this.pageWidths.put(position, width);
    }

    //=========================================================================
    @Override
    public final float getPageWidth(final int position) {
        final Float w = (Float) this.pageWidths.get(position);
        // For example, after setPageWidth(2, 0.5f) page 2 takes half the pager width, while page 3
        // with no entry returns 1f.
        return w != null ? w.floatValue() : 1f;
    }

    //=========================================================================
    @Override
    public final int getItemPosition(final Object object) {
        // A View no longer in the list yields POSITION_NONE, which tells ViewPager to remove that
        // page on the next data change; otherwise its current index is reported.
        final int pos = this.views.indexOf(object);
        return pos == -1 ? POSITION_NONE: pos;
    }

    //=========================================================================
    @Override
    public final int getCount() {
        return this.views.size();
    }

    //=========================================================================
    @Override
    public final Object instantiateItem(final View container, final int position) {
        final View v = (View) this.views.get(position);
        ((ViewPager) container).addView(v, 0);
        return v;
    }

    //=========================================================================
    @Override
    public final void destroyItem(final View container, final int position, final Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    //=========================================================================
    @Override
    public final boolean isViewFromObject(final View view, final Object object) {
        // Identity check, since instantiateItem returns the page View itself as the key.
        return view == (View) object;
    }

}
