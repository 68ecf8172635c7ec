/*
 * Touch handler installed by TutorialPage.create. It dismisses the page on any touch event and
 * returns false, which leaves the event unconsumed.
 */
package com.torletro.widget;

import android.view.MotionEvent;
import android.view.View;

final class CreateDismissTouchListener implements View.OnTouchListener {
    
    final TutorialPage page;
    CreateDismissTouchListener(TutorialPage page) {
        this.page = page;
    }
    
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        page.dismiss();
        return false;
    }
}
