/*
 * Wraps a BlockingQueue and changes one thing: the plain offer, which ThreadPoolExecutor uses to
 * hand over a task, now blocks up to the configured timeout for room instead of failing at once.
 * Every other call, including the timed offer, put, take and both polls, goes straight to the
 * wrapped queue, so worker threads draining it see normal behaviour.
 */
package com.jaltenor.fabric.common.threadPool;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A queue whose offer waits up to the timeout for room, so an executor using it waits that long
 * for a free thread before it rejects a task. Everything else goes to the wrapped queue.
 */
public class TimeoutBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {
    private final BlockingQueue<E> delegate;
    /**
     * Used together with unit as the plain offer's wait. For example, 5 and SECONDS make a full
     * queue hold the caller up to five seconds before offer returns false.
     */
    private final int timeout;
    private final TimeUnit unit;

    public TimeoutBlockingQueue(BlockingQueue<E> delegate, int timeout, TimeUnit unit) {
        this.delegate = delegate;
        this.timeout = timeout;
        this.unit = unit;
    }

    /**
     * If interrupted while waiting, restores the flag and returns false.
     */
    @Override
    public boolean offer(E e) {
        // Returns false both when the wait runs out and when interrupted; only the restored
        // interrupt flag tells the two apart. AbstractQueue.add builds on this offer, so add also
        // waits and then throws IllegalStateException.
        try {
            return delegate.offer(e, timeout, unit);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Uses the caller's timeout and unit, not the configured ones.
     */
    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.offer(e, timeout, unit);
    }

    @Override
    public void put(E e) throws InterruptedException {
        delegate.put(e);
    }

    @Override
    public E take() throws InterruptedException {
        return delegate.take();
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.poll(timeout, unit);
    }

    /**
     * AbstractQueue's remove() and element() throw NoSuchElementException when this poll or peek
     * returns null on an empty queue.
     */
    @Override
    public E poll() {
        return delegate.poll();
    }

    @Override
    public E peek() {
        return delegate.peek();
    }

    @Override
    public int remainingCapacity() {
        return delegate.remainingCapacity();
    }

    @Override
    public boolean remove(Object o) {
        return delegate.remove(o);
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return delegate.drainTo(c);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        return delegate.drainTo(c, maxElements);
    }

    @Override
    public Iterator<E> iterator() {
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Object[] toArray() {
        return delegate.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return delegate.toArray(a);
    }
}
