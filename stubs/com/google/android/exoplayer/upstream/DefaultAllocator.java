// Stand-in for ExoPlayer 1.x's DefaultAllocator: hands out buffers of one size.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator {
    final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
