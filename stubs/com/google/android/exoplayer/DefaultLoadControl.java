// Stand-in for ExoPlayer 1.x's DefaultLoadControl: buffers drawn from one allocator.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl implements LoadControl {
    final DefaultAllocator allocator;

    public DefaultLoadControl(DefaultAllocator allocator) {
        this.allocator = allocator;
    }
}
