package com.torletro.browser;

/**
 * Steps of NativeGridView's loading: INITIAL before the first batch, then the VISIBLE range of a
 * restored scroll position, the GAP before it, and SEQUENTIAL batches after that.
 */
final class LoadState {
    /**
     * Steps in the order they happen, numbered 0 to 3.
     */
    static final int INITIAL = 0;
    static final int VISIBLE = 1;
    static final int GAP = 2;
    static final int SEQUENTIAL = 3;

    private LoadState() {
    }
}
