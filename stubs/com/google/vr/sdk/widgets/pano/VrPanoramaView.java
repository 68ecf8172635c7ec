// Stand-in for the Google VR SDK's VrPanoramaView: a plain view that renders no panorama. A usable
// bitmap loads (onLoadSuccess), a recycled one fails (onLoadError), null unloads.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.google.vr.sdk.widgets.common.VrWidgetView;

public class VrPanoramaView extends VrWidgetView {
    private VrPanoramaEventListener eventListener;

    public VrPanoramaView(Context context) {
        super(context);
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        eventListener = listener;
    }

    /**
     * The options are ignored here, unlike the VR SDK, which uses inputType to split a stereo
     * image.
     */
    public void loadImageFromBitmap(final Bitmap bitmap, Options options) {
        if (bitmap == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                VrPanoramaEventListener listener = eventListener;
                if (listener == null) {
                    return;
                }
                if (bitmap.isRecycled()) {
                    listener.onLoadError("Bitmap is recycled");
                } else {
                    listener.onLoadSuccess();
                }
            }
        });
    }

    public static class Options {
        /** 1: mono, 2: stereo over-under. */
        public int inputType = 1;
    }
}
