package com.torletro.media;

import android.os.Looper;
import android.util.Log;

import com.torletro.media.utility.Charsets;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Subtitle source handler. Use this object for subtitle selection and
 * preference.
 *
 * <p>
 * When created with a {@link CLTimedTextRenderer}, subtitle sources are passed
 * to the renderer for display. Otherwise the subtitle text can be received
 * through {@link #asPlayer()} and
 * {@link CLTimedTextDriver$TimedTextPlayer#setOnTimedTextListener(CLTimedTextDriver$OnTimedTextListener)
 * setOnTimedTextListener()}.
 * </p>
 */
abstract public class CLTimedTextDriver {

    /**
     * Track type of a timed text track.
     *
     */
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    /**
     * Attached subtitle tracks.
     */
    protected final List<CLTimedTextDriver.TimedTextTrackInfo> mInfoList = new ArrayList<CLTimedTextDriver.TimedTextTrackInfo>();
    /**
     * Unmodifiable view over mInfoList, so callers see later additions but cannot change the list
     * themselves.
     */
    private final List<CLTimedTextDriver.TimedTextTrackInfo> mInfoListRO = Collections.unmodifiableList(mInfoList);
    /**
     * Current playback engine
     */
    protected final ICLPlayer mPlayer;

    protected CLTimedTextDriver(ICLPlayer player) {
        mPlayer = player;
    }

    /**
     * Factory method. Returns a renderer-backed driver if a renderer is given,
     * otherwise a driver that delivers the subtitle text to a listener.
     */
    static CLTimedTextDriver create(ICLPlayer player, CLTimedTextRenderer renderer) {
        // A null renderer selects the listener-driven player instead of the overlay.
        if (renderer != null)
            return new CLTimedTextDriver$VideoOverlayAdapter(player, renderer);
        else
            return new CLTimedTextDriver$Player(player);
    }

    /**
     * Release the subtitle source handler.
     */
    public synchronized void release() {
        mInfoList.clear();
    }

    private static final String TAG = "CLTimedTextDriver";

    //========================================
    // Event
    //========================================

    CLTimedTextDriver$OnTimedTextLoadedListener mOnTimedTextLoadedListener;

    void setOnTimedTextLoadedListener(CLTimedTextDriver$OnTimedTextLoadedListener listener) {
        mOnTimedTextLoadedListener = listener;
    }

    //========================================
    // Subtitle source listing
    //========================================

    // Loaded timed text tasks
    final List<CLTimedTextDriver$LoadTimedTextTask> mLoadingTasks = new ArrayList<CLTimedTextDriver$LoadTimedTextTask>();

    boolean isLoading() {
        return !mLoadingTasks.isEmpty();
    }

    /**
     * AsyncTask must be started from a thread with a looper, because its pre and post callbacks
     * run there and maintain mLoadingTasks.
     */
    private final void addTimedTextSourceAsync(File file, Charset charset) {
        if (Looper.myLooper()==null) throw new IllegalStateException("Calling addTimedTextSourceAsync() from a thread without a looper is not allowed! Please call addTimedTextSource() from UI thread.");
        new CLTimedTextDriver$LoadTimedTextTask(this, file, charset).execute(); // Will call addTimedTextSource() in background thread
    }
    
	final void addTimedTextSource(File file, Charset charset, boolean async) throws IOException {
	    if (async)
	        addTimedTextSourceAsync(file, charset);
		else
		    addTimedTextSource(file, charset);
	}

    /**
     * Reads the first three bytes to detect a byte order mark; a UTF-16 mark overrides the given
     * charset, otherwise the caller's charset (or a locale default) is used.
     */
    final void addTimedTextSource(File file, Charset charset) throws IOException {
        String path = file.getPath();
        if (!file.exists()) {
            throw new IOException(path);
        }

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            byte[] bytes = new byte[3];
            // Files shorter than three bytes are rejected before any charset detection.
            if (raf.read(bytes) != bytes.length) {
                throw new IOException("File is too small to be a valid subtitle file. " + path);
            }
            // Detect charset
            if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE) {
                charset = Charset.forName("UTF-16LE");
                // Skip the two-byte UTF-16 mark so the parser starts at the first character.
                raf.seek(2);
                Log.d(TAG, "UTF-16LE");
            } else if (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) {
                charset = Charset.forName("UTF-16BE");
                raf.seek(2);
                Log.d(TAG, "UTF-16BE");
            } else if (bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
                // The UTF-8 mark is not skipped here; the descriptor is left after the three bytes
                // read.
                charset = Charset.forName("UTF-8");
                Log.d(TAG, "UTF-8");
            } else {
                // No mark found, so rewind so that no content bytes are lost.
                raf.seek(0);
                Log.d(TAG, "Preset codepage!");
            }
            // Null means neither a mark nor the caller named a charset; the locale is tried first,
            // then UTF-8 if that throws.
            if (charset==null) {
                try {
                    // Using general system charset as alternative default
                    charset = Charsets.forLocale(Locale.getDefault());
                    Log.d(TAG, "Using system charset: " + charset);
                } catch (Throwable t) {
                    // Default to UTF-8
                    charset = Charset.forName("UTF-8");
                    Log.d(TAG, "Cannot determine the charset, default to UTF-8");
                }
            }
            // The descriptor is valid only until the finally block closes the file, so the
            // subclass must finish reading before returning.
            onAddTimedTextSource(raf.getFD(), file, charset);
        } finally {
            raf.close();
        }
    }


    /**
     * Loads the tracks of an opened subtitle file.
     *
     * @param fd
     *            Descriptor of the opened file, positioned after any byte
     *            order mark.
     * @param file
     *            The subtitle file.
     * @param charset
     *            Charset used to read the subtitle.
     */
    protected abstract void onAddTimedTextSource(FileDescriptor fd, File file, Charset charset);

    /**
     * Returns a read-only list of available subtitle tracks which you may
     * choose by calling {@link #selectTimedTextTrack(int, boolean)}.
     *
     * @return the subtitle tracks.
     * @see CLTimedTextDriver.TimedTextTrackInfo
     */
    public List<CLTimedTextDriver.TimedTextTrackInfo> getTimedTextTrackInfo() {
        return mInfoListRO;
    }

    /**
     * Selects or deselects a certain timed text track which you can get from
     * getTimedTextTrackInfo().
     *
     * @param trackIndex the index of timed text track which is retrieved by getTimedTextTrackInfo().
     * @param selected the target state.
     * @see #getTimedTextTrackInfo()
     */
    public abstract void selectTimedTextTrack(int trackIndex, boolean selected);

    @Deprecated
    public CLTimedTextDriver$TimedTextPlayer asPlayer() {
        // Only the listener-driven driver implements TimedTextPlayer; a renderer-backed driver
        // returns null.
        if (this instanceof CLTimedTextDriver$TimedTextPlayer)
            return (CLTimedTextDriver$TimedTextPlayer) this;
        return null;
    }

    /**
     * TimedTextTrackInfo is used to indicate the track type and its properties.
     *
     */
    public static class TimedTextTrackInfo {
        /**
         * Package-private and changed by the drivers when a track is selected or deselected.
         */
        boolean mSelected;

        private final String mLanguage;

        private final int mTrackType;

        private final String mMIMEType;

        private final String mPath;

        /**
         * Gets the language code of the track.
         *
         * @return the language code.
         */
        public String getLanguage() {
            return mLanguage;
        }

        /**
         * Gets the track type.
         *
         * @return one of the defined "MEDIA_TRACK_TYPE" value.
         * @see CLTimedTextDriver#MEDIA_TRACK_TYPE_TIMEDTEXT
         */
        public int getTrackType() {
            return mTrackType;
        }

        /**
         * Gets the MIME type of the track.
         *
         * @return the MIME type.
         */

        public String getMIMEType() {
            return mMIMEType;
        }

        /**
         * Gets the full path of the subtitle file.
         *
         * @return the subtitle file path.
         */
        public String getFilePath() {
            return mPath;
        }

        /**
         * Returns if the track is selected.
         *
         * @return a boolean value of whether the track is selected.
         */
        public boolean isSelected() {
            return mSelected;
        }

        /**
         * Public tracks always take the timed text track type.
         */
        public TimedTextTrackInfo(String filePath, String lang, String mimeType) {
            this(filePath, lang, CLTimedTextDriver.MEDIA_TRACK_TYPE_TIMEDTEXT, mimeType);
        }

        TimedTextTrackInfo(String filePath, String lang, int type, String mimeType) {
            mLanguage = lang;
            mMIMEType = mimeType;
            mTrackType = type;
            mPath = filePath;
        }
    }
}
