/*
 * Hands out one reentrant lock per string key and keeps a use count for each, so a map entry
 * exists only while some thread holds or waits for that key's lock. get registers interest under
 * the object monitor, then locks outside it, so waiting on one key never blocks other keys.
 * Closing the returned lock unlocks it and drops the count, removing the entry when the count
 * reaches zero. Callers must close the lock on the thread that acquired it.
 */
package com.jaltenor.fabric.common;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockAndKey {
    public interface CloseableLock extends Closeable {
        @Override
        void close();
    }

    private class KeyLock implements CloseableLock {
        final String key;
        private final Lock lock = new ReentrantLock();
        /**
         * Counts the holders and waiters, including reentrant acquisitions by one thread; each
         * successful get must be matched by one close.
         */
        volatile int useCount = 0;
        private KeyLock(String key) {
            this.key = key;
        }

        @Override
        public void close() {
            lock.unlock();
            done(this);
        }

        @Override
        public String toString() {
            return "KeyLock " + key;
        }
    }

    private final Map<String, KeyLock> locks = new HashMap<>();

    public CloseableLock get(String key) {
        return get(key, -1);
    }

    private synchronized KeyLock getAndIncrement(String key) {
        KeyLock kl = locks.computeIfAbsent(key, t -> new KeyLock(key));
        ++kl.useCount;
        return kl;
    }

    public CloseableLock get(String key, long millis) {
        KeyLock cl = getAndIncrement(key);
        // A value of -1 waits without limit. Any other value goes to tryLock, which does not wait
        // at all for zero or negative times. On timeout the count is released and null is
        // returned.
        if (millis == -1) {
            cl.lock.lock();
            return cl;
        }

        try {
            if (cl.lock.tryLock(millis, TimeUnit.MILLISECONDS))
                return cl;
            done(cl);
            return null;
        } catch (InterruptedException e) {
            // The count is released before the interrupt flag is restored and the exception is
            // wrapped, so the entry does not leak.
            done(cl);
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    private synchronized void done(KeyLock closableLock) {
        if (--closableLock.useCount == 0) {
            locks.remove(closableLock.key);
        }
    }

    public synchronized int size() {
        return locks.size();
    }
}
