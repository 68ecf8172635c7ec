/*
 * Click handler set on tutorial views by TutorialPage.show; it holds the page, but its onClick
 * takes no action.
 */
package com.torletro.widget;

import android.view.View;

final class PageClickListener implements View.OnClickListener {

    private final TutorialPage page;
    PageClickListener(TutorialPage page) {
        this.page = page;
    }
    
    @Override
    public void onClick(View view) {
    }
}
