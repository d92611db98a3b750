/*
 * Shares one AutoCloseable among several holders. The count starts at 1 for the creator, inc adds
 * one holder, and each close removes one. The wrapped resource is closed when the count reaches
 * zero.
 */
package com.jaltenor.fabric.common;

import java.util.concurrent.atomic.AtomicInteger;

public class RefCountClosable<T extends AutoCloseable> implements AutoCloseable {

    private T ref;
    private final AtomicInteger count = new AtomicInteger(1);

    public RefCountClosable(T ref) {
        this.ref = ref;
    }

    @Override
    public void close() throws Exception {
        // At zero the resource is closed and the reference is cleared even if close throws. Any
        // further close drops the count below zero and throws.
        int c = count.decrementAndGet();
        if (c == 0) {
            try {
                this.ref.close();
            } finally {
                this.ref = null;
            }
        } else if (c < 0)
            throw new IllegalStateException("Already closed");
    }

    public T get() {
        if (this.ref == null)
            throw new IllegalStateException("Already closed");
        return ref;
    }

    public void inc() {
        count.incrementAndGet();
    }
}
