// Stand-in for the Google VR SDK's VrWidgetView: the base of the VR views. A plain frame that
// draws nothing; the button switches are kept, there are no buttons to show.
package com.google.vr.sdk.widgets.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class VrWidgetView extends FrameLayout {
    /** Events reach listeners on the main thread, after the call that caused them returns. */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean stereoModeButtonEnabled = true;
    private boolean fullscreenButtonEnabled = true;
    private boolean infoButtonEnabled = true;

    protected VrWidgetView(Context context) {
        super(context);
    }

    protected VrWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
        stereoModeButtonEnabled = enabled;
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
        fullscreenButtonEnabled = enabled;
    }

    public void setInfoButtonEnabled(boolean enabled) {
        infoButtonEnabled = enabled;
    }

    /**
     * Does nothing here, unlike the VR SDK, which pauses its renderer.
     */
    public void pauseRendering() {
    }

    public void shutdown() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
