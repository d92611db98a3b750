/*
 * Turns a supplier into an iterator that ends at the first null the supplier returns; hasNext
 * pulls one value ahead and holds it until next hands it out. The nested variant also closes an
 * attached resource as soon as hasNext finds the end.
 */
package com.jaltenor.fabric.common;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

public class SupplierIterator<E> implements Iterator<E> {
    private final Supplier<E> supplier;
    private E current = null;

    public SupplierIterator(Supplier<E> supplier) {
        this.supplier = supplier;
    }

    @Override
    public boolean hasNext() {
        if (current != null)
            return true;
        // This runs again on each hasNext after a null, so the supplier must keep returning null
        // once exhausted.
        current = supplier.get();
        return current != null;
    }

    @Override
    public E next() {
        if (!hasNext())
            throw new NoSuchElementException();
        E result = current;
        current = null;
        return result;
    }

    public static class CloseWhenDone<E> extends SupplierIterator<E> implements AutoCloseable {
        private AutoCloseable closable;

        public CloseWhenDone(Supplier<E> supplier, AutoCloseable closeable) {
            super(supplier);
            this.closable = closeable;
        }

        @Override
        public boolean hasNext() {
            boolean more = super.hasNext();
            if (!more)
                close();
            return more;
        }

        @Override
        public void close() {
            Util.safeClose(closable);
            closable = null; // Release related resources
        }
    }
}
