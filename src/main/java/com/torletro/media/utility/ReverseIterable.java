/*
 * Presents a list in reverse order without copying it: each iterator() call opens a ListIterator
 * at the list's end and maps hasNext and next onto hasPrevious and previous.
 */
package com.torletro.media.utility;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from its last element to its first.
 */
public final class ReverseIterable<T> implements Iterable<T> {
    private final List<T> mList;

    private ReverseIterable(List<T> list) {
        mList = list;
    }

    public static <T> ReverseIterable<T> of(List<T> list) {
        return new ReverseIterable<T>(list);
    }

    @Override
    public Iterator<T> iterator() {
        // Starting at size puts the cursor after the last element, so an empty list reports no
        // elements at once.
        final ListIterator<T> it = mList.listIterator(mList.size());
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasPrevious();
            }

            @Override
            public T next() {
                return it.previous();
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }
}
