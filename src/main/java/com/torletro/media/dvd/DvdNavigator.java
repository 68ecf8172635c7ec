/*
 * Picks the main title of a DVD-Video directory and opens its streams. Call setDvdDirectory first:
 * it scans the VOB file names, sums the file sizes per title set number and keeps the first VOB of
 * the largest set. getExtractor then opens a MediaExtractor for each stream kind on that file and
 * caches it, and stop() releases all cached extractors and empties the cache. getExtractor and
 * stop lock on the navigator.
 */
package com.torletro.media.dvd;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the main title of a DVD-Video directory (the title set with the most video data) and opens
 * its streams. Menus and chapter navigation are not offered; the first VOB of the title is read.
 */
public final class DvdNavigator {
    /**
     * Group 1 is the two-digit title set number and group 2 the part number from 1 to 9, so part 0
     * files never match.
     */
    private static final Pattern TITLE_VOB = Pattern.compile("VTS_(\\d\\d)_([1-9])\\.VOB");

    /**
     * Null until setDvdDirectory finds the title's first part, and getExtractor throws while it is
     * null.
     */
    private File mTitleVob;
    /**
     * Holds at most one extractor per stream kind, each on its own MediaExtractor, so audio and
     * video keep separate read positions.
     */
    private final Map<DvdStream, DvdExtractor> mExtractors = new EnumMap<DvdStream, DvdExtractor>(DvdStream.class);

    /**
     * @param path the disc's root or its VIDEO_TS directory
     */
    public void setDvdDirectory(String path) {
        File dir = new File(path);
        final File videoTs = new File(dir, "VIDEO_TS");
        // Both the disc root and VIDEO_TS itself are accepted: when a VIDEO_TS child exists, the
        // scan goes into it.
        if (videoTs.isDirectory()) {
            dir = videoTs;
        }
        final File[] files = dir.listFiles();
        // listFiles gives null when the path is not a readable directory.
        if (files == null) {
            throw new IllegalStateException("Not a directory: " + path);
        }
        final Map<String, Long> titleSizes = new HashMap<String, Long>();
        String mainTitle = null;
        for (File file : files) {
            // Names are upper-cased with Locale.US, so lower-case file names match whatever the
            // default locale is.
            final Matcher m = TITLE_VOB.matcher(file.getName().toUpperCase(Locale.US));
            if (m.matches()) {
                final Long size = titleSizes.get(m.group(1));
                final long total = (size != null ? size : 0L) + file.length();
                titleSizes.put(m.group(1), total);
                // For example, VTS_01_1 at 1 GB followed by VTS_02_1 and VTS_02_2 at 0.6 GB each
                // makes title 02 the main one once its second part brings it to 1.2 GB. On equal
                // totals the title seen first stays, because the comparison is strict.
                if (mainTitle == null || total > titleSizes.get(mainTitle)) {
                    mainTitle = m.group(1);
                }
            }
        }
        if (mainTitle == null) {
            throw new IllegalStateException("No DVD title in " + path);
        }
        // A second pass is needed because the main title is known only after all sizes are summed;
        // this comparison also ignores case.
        for (File file : files) {
            if (file.getName().equalsIgnoreCase("VTS_" + mainTitle + "_1.VOB")) {
                mTitleVob = file;
            }
        }
    }

    /**
     * Opens the first stream of the kind in the main title.
     */
    public synchronized DvdExtractor getExtractor(DvdStream stream) {
        DvdExtractor extractor = mExtractors.get(stream);
        if (extractor == null) {
            if (mTitleVob == null) {
                throw new IllegalStateException("setDvdDirectory() has not been called.");
            }
            // A new MediaExtractor is opened on the same title VOB for each stream kind.
            final MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(mTitleVob.getPath());
            } catch (IOException e) {
                // The extractor is released before the exception is thrown, so a failed open holds
                // no native extractor.
                mediaExtractor.release();
                throw new IllegalStateException(e);
            }
            final String prefix = (stream == DvdStream.Audio) ? "audio/" : "video/";
            // Takes the first track whose MIME type starts with "audio/" for Audio or with
            // "video/" for any other kind.
            for (int i = 0; i < mediaExtractor.getTrackCount(); ++i) {
                final String mime = mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(prefix)) {
                    extractor = new DvdExtractor(mediaExtractor, i);
                    break;
                }
            }
            if (extractor == null) {
                mediaExtractor.release();
                throw new IllegalStateException("No " + stream + " stream in " + mTitleVob);
            }
            // Only an extractor with a matching track is cached, so a failed request opens a new
            // one the next time.
            mExtractors.put(stream, extractor);
        }
        return extractor;
    }

    /**
     * The format of the title's audio stream at the given time.
     */
    public MediaFormat getAudioAttributes(long timeUs) {
        return getExtractor(DvdStream.Audio).getFormat();
    }

    public synchronized void stop() {
        // Once the cache is emptied, a later getExtractor opens new extractors on the same title
        // VOB.
        for (DvdExtractor extractor : mExtractors.values()) {
            extractor.release();
        }
        mExtractors.clear();
    }
}
