package com.jaltenor.fabric.common;

import java.util.Iterator;

/**
 * Presents an iterator as an Iterable. iterator() returns the same iterator every call, so only one
 * pass is possible.
 */
public interface AnIterable<T> extends Iterable<T> {

    static <T> AnIterable<T> from(Iterator<T> iterator) {
        return () -> iterator;
    }
}
