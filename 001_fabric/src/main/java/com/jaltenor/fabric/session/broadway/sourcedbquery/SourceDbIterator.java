/*
 * Iterates rows across a chain of results: when one runs dry it is closed and the next is pulled
 * from the supplier, until the supplier returns null. Each row that next returns also runs the
 * row-count callback, and close releases the result in hand.
 */
package com.jaltenor.fabric.session.broadway.sourcedbquery;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

class SourceDbIterator implements SourceDbIteratorInterface {
    private final Supplier<IoCommand.Result> supplier;
    private final Runnable rowCount;
    private IoCommand.Result currentResult;
    private Iterator<IoCommand.Row> current;

    /**
     * Set once hasNext has found a row and cleared by next, so repeated hasNext calls do not skip
     * ahead.
     */
    private final AtomicBoolean onRow = new AtomicBoolean();

    public SourceDbIterator(Supplier<IoCommand.Result> supplier, Runnable rowCount, IoCommand.Result first) {
        this.supplier = supplier;
        this.rowCount = rowCount;
        currentResult = first;
        setCurrent();
    }

    private void setCurrent() {
        current = currentResult != null ? currentResult.iterator() : null;
    }

    @Override
    public boolean hasNext() {
        if (onRow.get()) {
            return true;
        }
        while (current != null) {
            if (current.hasNext()) {
                onRow.set(true);
                return true;
            }
            // An exhausted result is closed before the next is fetched, so at most one result is
            // open at a time.
            Util.safeClose(currentResult);
            currentResult = supplier.get();
            setCurrent();
        }
        return false;
    }

    @Override
    public IoCommand.Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        onRow.set(false);
        IoCommand.Row row = current.next();
        rowCount.run();
        return row;
    }

    @Override
    public void close() {
        Util.safeClose(currentResult);
    }
}
