/*
 * Receives photo load progress. The first report that arrives while the owner is not loading sets
 * its loading flag and shows the loading UI. Every report stores the value and queues the loading
 * layout task and a progress wheel update.
 */
package com.torletro.layout;

import com.torletro.huf4android.IntegerCallback;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.widget.ProgressWheel;

final class ImageLoadProgressListener implements IntegerCallback {
    final PhotoPlayerController owner;

    ImageLoadProgressListener(PhotoPlayerController photoPlayerController) {
        owner = photoPlayerController;
    }

    @Override
    public final void onResult(Integer progress) {
        if (!owner.loading) {
            owner.loading = true;
            owner.showHideLoading(owner.loading);
        }
        owner.progress = progress;
        // Progress comes from the loading thread, so the layout and the wheel are both changed on
        // the UI thread.
        owner.mHufHost.runOnUiThread(owner.layoutLoadingTask);

        owner.mHufHost.runOnUiThread(new Runnable() {
            public final void run() {
                // The wheel reads owner.progress when the runnable runs, so it can show a later
                // value than the one this call received.
                ProgressWheel wheel = (ProgressWheel) owner.playerView.findViewById(R.id.progressWheel);
                wheel.setShowPercent(true);
                wheel.setProgress(owner.progress.intValue());
            }
        });
    }
}
