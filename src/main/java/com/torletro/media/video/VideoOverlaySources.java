/*
 * Picks overlay source implementations for a subtitle file by its extension and returns them as an
 * unmodifiable list. ASS and SSA files get a single dedicated source; any other file gets one
 * wrapper per timed-text source the factory yields.
 */
package com.torletro.media.video;

import android.util.Log;

import com.torletro.media.CLTimedTextSource;
import com.torletro.media.utility.CLUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This class is used to hide the concrete types of the VideoOverlaySource implementations.
 *
 */
final class VideoOverlaySources {
    private static final String TAG="VideoOverlaySources";

    private VideoOverlaySources() {
    }

    static List create(FileDescriptor fileDescriptor, File filePath, Charset encoding) {
        List list = new ArrayList();
        // Lower-casing with a fixed locale makes names such as "ASS" or "Ssa" match as well.
        String extension = CLUtility.getFileExtension(filePath).toLowerCase(Locale.US);
        try {
            if ("ass".equals(extension) || "ssa".equals(extension)) {
                list.add(new VideoOverlaySourceASS(fileDescriptor, filePath, encoding));
            } else {
                // Every source the factory returns is wrapped, so one file can yield several
                // overlay sources.
                Iterator iterator = CLTimedTextSource.create(fileDescriptor, filePath, encoding)
                        .iterator();
                while (iterator.hasNext()) {
                    list.add(new VideoOverlaySourceCLTimedText((CLTimedTextSource) iterator.next()));
                }
            }
        } catch (Throwable e) {
            // Any failure, errors included, is logged and swallowed, so the caller gets whatever
            // was added before it, possibly an empty list.
            Log.e("VideoOverlaySources", "", e);
        }
        return Collections.unmodifiableList(list);
    }
}
