package com.torletro.media2;

import android.util.Log;

import com.torletro.media2.gl.GlRootView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Draws a grid browser's items into its GlRootView: the slot view and its layout, the thumbnail
 * loader and the adapter that holds the items. It also keeps which items are checked and which
 * cannot be selected; both lists change under syncLock.
 */
public final class DataRenderer {
    static final String TAG = DataRenderer.class.getSimpleName();

    public final Object syncLock = new Object();
    /**
     * Holds boxed Integer ids, as isChecked compares against Integer.valueOf(id).
     */
    public final ArrayList checkedIds = new ArrayList();
    public final ArrayList disabledIds = new ArrayList();
    public boolean editMode = false;
    /** Whether items can be checked at all. */
    public boolean checkedMode = false;

    public SlotView slotView;
    public SlotLayout slotLayout;
    public Loader loader;
    public MediaRenderAdapter adapter;

    private boolean paused = false;

    public DataRenderer(GlRootView root, MediaRenderAdapter adapter, LayoutStyle slotSpec) {
        this.adapter = adapter;
        slotLayout = new SlotLayout(slotSpec);
        slotView = new SlotView(root, slotLayout);
        loader = new Loader();
    }

    /** Stops loading thumbnails until resume. */
    public void pause() {
        paused = true;
        if (loader != null) {
            // Only queued decodes are dropped; one already running on the executor carries on.
            loader.cancelAll();
        }
    }

    public void resume() {
        paused = false;
        if (slotView != null) {
            // Asks the root view to draw again now that loading may go on.
            slotView.requestRender();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isChecked(int id) {
        synchronized (syncLock) {
            return checkedIds.contains(Integer.valueOf(id));
        }
    }

    /** A copy, so the caller may walk it while items are checked. */
    public ArrayList getCheckedIds() {
        synchronized (syncLock) {
            return new ArrayList(checkedIds);
        }
    }

    public int getDisabledCount() {
        synchronized (syncLock) {
            return disabledIds.size();
        }
    }

    /** The item at the index, or null when it is not loaded. */
    public MediaItem getMediaItem(int index) {
        // Null when there is no adapter or the item stored at the index is null.
        return adapter == null ? null : (MediaItem) adapter.items.get(index);
    }

    /** The slots as drawn; a render request redraws the root view. */
    public static final class SlotView {
        public SlotLayout layout;
        private final GlRootView root;

        SlotView(GlRootView root, SlotLayout layout) {
            this.root = root;
            this.layout = layout;
        }

        public void requestRender() {
            if (root != null) {
                // postInvalidate, so a render can be requested from any thread.
                root.getView().postInvalidate();
            }
        }

        /** Back to the first slot, as after the items were cleared. */
        public void reset() {
            layout.update();
            requestRender();
        }
    }

    /** Places the slots after slotSpec; update applies a changed spec. */
    public static final class SlotLayout {
        public LayoutStyle slotSpec;
        int columns = 1;

        SlotLayout(LayoutStyle slotSpec) {
            this.slotSpec = slotSpec;
            update();
        }

        public void update() {
            // A missing spec, or a column count below 1, still gives one column.
            columns = slotSpec == null ? 1 : Math.max(1, slotSpec.columns);
            Log.v(TAG, "slot layout " + slotSpec + ", columns " + columns);
        }

        public void release() {
            // After release, update falls back to one column.
            slotSpec = null;
        }
    }

    /** Decodes the thumbnails of the slots; viewChecked draws the check marks on them. */
    public static final class Loader {
        public boolean viewChecked = false;
        public int slotSize = 0;
        public final Decoder decoder = new Decoder();
        public final LabelRenderer labelRenderer = new LabelRenderer();

        /** Drops the decodes that have not started. */
        public void cancelAll() {
            // Clears without syncLock; only decodes not yet started are removed.
            decoder.queue.clear();
        }
    }

    public static final class Decoder {
        /**
         * A single thread, so decodes run one at a time in submit order.
         */
        public final ExecutorService executor = Executors.newSingleThreadExecutor();
        final ArrayList queue = new ArrayList();
    }

    /** Draws the slot labels with labelSpec. */
    public static final class LabelRenderer {
        public GridMetrics labelSpec;
    }
}
