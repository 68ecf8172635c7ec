/*
 * Animation listener that makes the page's blocking overlay visible once an animation ends; the
 * other callbacks are empty.
 */
package com.torletro.browser;

import android.view.View;
import android.view.animation.Animation;

import com.torletro.powerdvd.PDA111031_01.R;

final class AbstractBrowserPage$4 implements android.view.animation.Animation.AnimationListener {

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationEnd(Animation animation) {
        // Sets the overlay to VISIBLE only when the animation completes, not while it is running.
        browser.getRootView().findViewById(R.id.viewBlockRootBrowser).setVisibility(View.VISIBLE);
    }

    public final void onAnimationStart(Animation animation) {
    }

    AbstractBrowserPage$4(AbstractBrowserPage abstractbrowserpage) {
        browser = abstractbrowserpage;
    }

    final AbstractBrowserPage browser;
}
