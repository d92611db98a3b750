package com.jaltenor.cdbms.shared;

import java.util.Iterator;

/**
 * An iterator that runs a release action when closed, e.g. closing the statement the rows come
 * from.
 */
public class CloseableIterator<T> implements Iterator<T>, AutoCloseable {

    private final Iterator<T> iterator;
    private final Runnable onClose;

    public CloseableIterator(Iterator<T> iterator, Runnable onClose) {
        this.iterator = iterator;
        this.onClose = onClose;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }

    @Override
    public void close() {
        onClose.run();
    }
}
