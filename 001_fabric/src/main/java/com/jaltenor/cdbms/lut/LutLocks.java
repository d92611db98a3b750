package com.jaltenor.cdbms.lut;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One read/write lock per LU type name, held while the type is deployed or dropped.
 */
public final class LutLocks {

    private static final Map<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<>();

    private LutLocks() {
    }

    public static Lock getWriteLockFor(String luName) {
        return locks.computeIfAbsent(luName, k -> new ReentrantReadWriteLock()).writeLock();
    }
}
