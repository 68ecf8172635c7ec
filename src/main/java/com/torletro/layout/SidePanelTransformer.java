/*
 * Animates ViewPager pages as they scroll, fading the page that lies to the right of the current
 * one while holding it in place. For the side panel page, the position is first remapped by a
 * margin that depends on orientation.
 */
package com.torletro.layout;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * SidePanelTransformer handles the page sliding, including the side panel.
 *
 *         Synchronization: All fields are initialized during a single-thread period and therefore all methods are
 *         implicitly thread-safe.
 */
public final class SidePanelTransformer implements ViewPager.PageTransformer
{
    /**
     * Provides the side panel view used for identity comparison and the current orientation.
     */
    final LayoutManager owner;
    
    public SidePanelTransformer(LayoutManager owner)
    {
        this.owner = owner;
    }

    /**
     * setAlpha and setTranslationX need API level 11, which the target annotation reflects.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
    public final void transformPage(final View view, final float position)
    {
        final int width = view.getWidth();
        float OFFSET = position;
        // Compares by identity with the view owner.inflateView returns for the side panel; only
        // that page gets a remapped offset.
        if (view == owner.inflateView(PageType.SidePanel))
        {
            // Rescale the position of the side panel by its margin
            final float SIDEPANEL_PORTRAIT_MARGIN_BG = (float) 0.85;
            final float SIDEPANEL_LANDSCAPE_MARGIN_BG = (float) 0.65;
            final float margin =
            (owner.orientation == Configuration.ORIENTATION_LANDSCAPE ? SIDEPANEL_LANDSCAPE_MARGIN_BG : SIDEPANEL_PORTRAIT_MARGIN_BG) / 1.f;
            final float threshold = 1.f - margin;
            // Portrait uses margin 0.85 and threshold 0.15. Position 0.575 gives (0.575 − 0.15) /
            // 0.85 = 0.5. In landscape, position 0.35 maps to 0, so the panel is fully opaque from
            // there.
            OFFSET = (position - threshold) / (1 - threshold);
        }
            
        {
            // A value of -1 or below is off screen to the left and only resets alpha.
            if (OFFSET <= -1)
            {
                view.setAlpha(1.0f);
            }
            else if (OFFSET <= 0)
            {
                view.setAlpha(1.0f);
                view.setTranslationX(0);
            }
            else if (OFFSET < 1)
            {
                // Between 0 and 1, the page moves left by OFFSET × width, which cancels the
                // pager's shift so the page stays in place. At the same time alpha falls from 1 to
                // 0.5; for example, OFFSET 0.5 gives alpha 0.75 and a translation of −width/2.
                view.setAlpha(1 - 0.5f * OFFSET);
                view.setTranslationX(width * (-OFFSET));
            }
            else
            {
                // A value of 1 or above is fully to the right, so the page is made fully
                // transparent.
                view.setAlpha(0.0f);
            }
        }
    }
}
