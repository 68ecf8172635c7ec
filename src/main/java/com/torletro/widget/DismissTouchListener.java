/*
 * Touch handler set by TutorialPage.show. It dismisses the page on any touch and returns false, so
 * the event is not consumed.
 */
package com.torletro.widget;

import android.view.MotionEvent;
import android.view.View;

final class DismissTouchListener implements View.OnTouchListener {
    
    final TutorialPage page;
    DismissTouchListener(TutorialPage page) {
        this.page = page;
    }
    
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        page.dismiss();
        return false;
    }
}
