/*
 * Driver that hands subtitle files to a CLTimedTextRenderer for display and only keeps track
 * metadata: the renderer parses each file and returns its track infos, which are appended to the
 * shared track list, while selection and release are passed on to the renderer.
 */
package com.torletro.media;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.Charset;
import java.util.List;

class CLTimedTextDriver$VideoOverlayAdapter extends CLTimedTextDriver {
    private final CLTimedTextRenderer mRenderer;

    CLTimedTextDriver$VideoOverlayAdapter(ICLPlayer player, CLTimedTextRenderer renderer) {
        super(player);
        mRenderer = renderer;
        mRenderer.clearTimedTextSource(); // Start with no timed text source in the renderer.
    }

    @Override
    public void selectTimedTextTrack(int trackIndex, boolean selected) {
        mRenderer.selectTimedTextTrack(trackIndex, selected);
        // The renderer is told first; trackIndex must already exist in mInfoList, or get throws.
        mInfoList.get(trackIndex).mSelected = selected;
    }

    @Override
    public void onAddTimedTextSource(FileDescriptor fd, File file, Charset charset) {
        List<CLTimedTextDriver.TimedTextTrackInfo> list = mRenderer.addTimedTextSource(fd, file, charset);
        if (list.size() > 0) {
            synchronized (this) {
                for (CLTimedTextDriver.TimedTextTrackInfo track: list) {
                    mInfoList.add(track);
                }
            }
        }
    }

    @Override
    public synchronized void release() {
        mRenderer.release();
        super.release();
    }

}
