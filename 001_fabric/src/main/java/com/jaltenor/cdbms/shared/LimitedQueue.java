package com.jaltenor.cdbms.shared;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded work queue for a thread pool: when full, offering a task blocks the submitter until
 * there is room, instead of the pool rejecting the task.
 */
public class LimitedQueue<E> extends LinkedBlockingQueue<E> {

    public LimitedQueue(int capacity) {
        super(capacity);
    }

    /**
     * Waits for room; an interrupt while waiting returns false and keeps the interrupt flag.
     */
    @Override
    public boolean offer(E e) {
        try {
            put(e);
            return true;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
