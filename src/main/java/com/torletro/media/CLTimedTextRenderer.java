package com.torletro.media;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Subtitle rendering interface. Subtitle sources added to a
 * {@link CLTimedTextDriver} created with a renderer are passed on to it for
 * display.
 */
public interface CLTimedTextRenderer {

    /**
     * Add a subtitle file to the render.
     *
     * @param fd descriptor of the opened file.
     * @param file the target file.
     * @param charset the file charset.
     * @return the track infos of the loaded subtitle tracks.
     */
    List addTimedTextSource(FileDescriptor fd, File file, Charset charset);

    /**
     * Notify the player not to display anything.
     */
    void clearTimedTextSource();

    /**
     * Release the renderer.
     */
    void release();

    /**
     * Change subtitle status on a specific track.
     * @param trackIndex the track index.
     * @param show whether the track is shown.
     */
    void selectTimedTextTrack(int trackIndex, boolean show);
}
