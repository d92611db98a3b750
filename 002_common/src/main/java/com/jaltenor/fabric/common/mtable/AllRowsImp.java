/*
 * Pairs a row iterator with a close action, so callers can walk rows and then release whatever
 * backs them.
 */
package com.jaltenor.fabric.common.mtable;

import java.util.Iterator;

public class AllRowsImp<T> implements MTable.AllRows<T> {
    private final Iterator<T> iterator;
    private final Runnable close;

    public AllRowsImp(Iterator<T> iterator, Runnable close) {
        this.iterator = iterator;
        this.close = close;
    }

    @Override
    public void close() {
        close.run();
    }

    @Override
    public Iterator<T> iterator() {
        // The same stored iterator is returned on each call, so a second loop continues where the
        // first stopped.
        return iterator;
    }
}
