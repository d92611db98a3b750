/*
 * Accumulates one stream of hits: count, sum, last value and time of the last hit. On a node's
 * total leaf it also keeps the sum of its keys' last values. The read-write lock is used in
 * reverse. Hits share the read lock to update count and total together, while average and reset
 * take the write lock so they see or zero both as a pair.
 */
package com.jaltenor.fabric.common.stats;

import com.jaltenor.fabric.common.Time;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class StatsLeaf {

    private AtomicLong count  = new AtomicLong();
    private AtomicLong total  = new AtomicLong();
    private AtomicLong last   = new AtomicLong();
    /**
     * StatsNode keeps this up on its total leaf; it stays 0 on key leaves.
     */
    AtomicLong totalLast = new AtomicLong();
    private volatile long timestamp = 0;

    private final ReadWriteLock rwl = new ReentrantReadWriteLock();

    long hit(long value, long hits) {
        rwl.readLock().lock();
        try {
            count.addAndGet(hits);
            total.addAndGet(value);
        } finally {
            rwl.readLock().unlock();
        }
        timestamp = Time.now();
        // Returns the previous last value so the node can shift its totalLast by the change.
        return last.getAndSet(value);
    }

    private long average() {   // write lock gives a consistent count/total pair
        rwl.writeLock().lock();
        try {
            long c = count.get();
            // Uses integer division: a total of 10 over 3 hits gives 3, and no hits gives 0.
            return c == 0 ? 0 : total.get() / c;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    long value(String attribute) {
        return value(StatsType.valueOf(attribute));
    }

    long value(StatsType type) {
        switch (type) {
            case average:   return average();
            case count:     return count.get();
            case last:      return last.get();
            case totalLast: return totalLast.get();
            case timestamp: return timestamp;
            // Gives -1 when the leaf was never hit or was just reset; otherwise it gives the time
            // since the last hit in Time.now units.
            case since:     return timestamp == 0 ? -1 : Time.now() - timestamp;
            case total:     return total.get();
            default:        return 0;
        }
    }

    long reset() {
        rwl.writeLock().lock();     // will not interrupt hits in process
        try {
            count.set(0);
            total.set(0);
        } finally {
            rwl.writeLock().unlock();
        }
        timestamp = 0;
        totalLast.set(0);
        return last.getAndSet(0);
    }

    static class Primary extends StatsLeaf {

        final StatsNode parent;

        Primary(StatsNode parent) {
            this.parent = parent;
        }

        @Override
        long reset() {
            parent.resetLeaves();
            return super.reset();
        }
    }

}
