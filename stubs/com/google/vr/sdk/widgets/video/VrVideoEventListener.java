// Stand-in for the Google VR SDK's VrVideoEventListener: what a VrVideoView reports.
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onNewFrame() {
    }

    public void onCompletion() {
    }
}
