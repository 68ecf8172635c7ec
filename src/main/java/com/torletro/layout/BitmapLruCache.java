/*
 * Caches up to 15 bitmaps by string key. A HashMap gives lookup, and a doubly linked list between
 * sentinel head and tail nodes keeps insertion order. New keys are linked right after head. When
 * the map grows past the limit, the node just before tail is unlinked, its bitmap recycled and its
 * key removed. Replacing an existing key's bitmap recycles the old one and leaves the node where
 * it is.
 */
package com.torletro.layout;

import android.graphics.Bitmap;

import java.util.HashMap;

final class BitmapLruCache {
    HashMap entries = new HashMap();
    private int maxSize = 15;
    /**
     * Sentinels with null key and bitmap let insertion and unlinking skip null checks on
     * neighbours.
     */
    private CacheEntry head = new CacheEntry(null, null);
    private CacheEntry tail = new CacheEntry(null, null);

    public BitmapLruCache() {
        head.next = tail;
        tail.prev = head;
    }

    /**
     * Recycles and unlinks only; the caller must also remove the key from entries.
     */
    final synchronized void removeEntry(CacheEntry cacheEntry) {
        if (cacheEntry.bitmap != null) {
            cacheEntry.bitmap.recycle();
            cacheEntry.bitmap = null;
        }
        cacheEntry.prev.next = cacheEntry.next;
        cacheEntry.next.prev = cacheEntry.prev;
    }

    public final synchronized void put(String key, Bitmap bitmap) {
        CacheEntry cacheEntry = (CacheEntry) this.entries.get(key);
        if (cacheEntry != null) {
            // Updating an existing key keeps its list position, so eviction order is by first
            // insertion.
            if (cacheEntry.bitmap != null) {
                cacheEntry.bitmap.recycle();
            }
            cacheEntry.bitmap = bitmap;
        } else {
            cacheEntry = new CacheEntry(key, bitmap);
            this.entries.put(key, cacheEntry);
            cacheEntry.next = this.head.next;
            cacheEntry.prev = this.head;
            this.head.next.prev = cacheEntry;
            this.head.next = cacheEntry;
            // Example: the 16th distinct key raises size to 16 > 15, evicting the first key
            // inserted.
            if (this.entries.size() > this.maxSize) {
                // Evict the least recently added entry from both the list and the map
                CacheEntry eldest = this.tail.prev;
                removeEntry(eldest);
                this.entries.remove(eldest.key);
            }
        }
    }
}
