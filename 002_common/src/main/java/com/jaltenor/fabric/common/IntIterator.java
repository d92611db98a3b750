/*
 * Yields f applied to each index from 0 to limit-1, so any indexable source becomes an Iterator
 * without copying. next throws NoSuchElementException once the limit is reached.
 */
package com.jaltenor.fabric.common;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;

public class IntIterator<T> implements Iterator<T> {
    private final IntFunction<T> f;
    private final int limit;
    private int i = 0;

    public IntIterator(IntFunction<T> f, int limit) {
        this.f = f;
        this.limit = limit;
    }

    @Override
    public boolean hasNext() {
        return i < limit;
    }

    @Override
    public T next() {
        if (i >= limit || i < 0)
            throw new NoSuchElementException();
        return f.apply(i++);
    }
}
