/*
 * Change callback that MediaDataController invokes on the main thread.
 */
package com.torletro.media2;

public interface ContentChangeListener {
    void onContentChanged();
}
