/*
 * VrPanoramaView that hides and disables its built-in VR mode, fullscreen and info buttons as soon
 * as it is constructed.
 */
package com.torletro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.torletro.powerdvd.PDA111031_01.R;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

public class CLVrPanoramaView extends VrPanoramaView {

    public static final String TAG = CLVrPanoramaView.class.getSimpleName();

    public CLVrPanoramaView(Context context, AttributeSet attributes) {
        super(context, attributes);
        hideDefaultButtons();
    }

    public CLVrPanoramaView(Context context) {
        super(context);
        hideDefaultButtons();
    }


    /* Hides the VR mode, fullscreen and info buttons of VrPanoramaView */
    private void hideDefaultButtons() {
        // findViewById looks among this view's own children and may return null, hence each check;
        // a missing button is simply skipped.
        ImageButton button = (ImageButton) findViewById(R.id.vr_mode_button);
        if (button != null) {
            button.setVisibility(GONE);
        }
        button = (ImageButton) findViewById(R.id.fullscreen_button);
        if (button != null) {
            button.setVisibility(GONE);
        }
        button = (ImageButton) findViewById(R.id.info_button);
        if (button != null) {
            button.setVisibility(GONE);
        }

        // also disable these buttons
        setStereoModeButtonEnabled(false);
        setFullscreenButtonEnabled(false);
        setInfoButtonEnabled(false);
    }


}
