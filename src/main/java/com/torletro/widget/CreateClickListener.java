/*
 * Click handler set on tutorial views by TutorialPage.create; its onClick takes no action.
 */
package com.torletro.widget;

import android.view.View;

final class CreateClickListener implements View.OnClickListener {
    
    @Override
    public void onClick(View view) {
    }
}
