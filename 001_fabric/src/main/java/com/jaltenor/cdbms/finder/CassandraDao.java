package com.jaltenor.cdbms.finder;

import com.jaltenor.loader.Loader;

/**
 * Access of the instance finder to its cache tables in the system DB; holds the cache loader of the current
 * sync thread.
 */
public final class CassandraDao {

    private CassandraDao() {
    }

    /**
     * The cache loader of the current thread.
     */
    public static Loader getLoader() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Drops the cache loader of the current thread.
     */
    public static void removeLoader() {
        throw new UnsupportedOperationException("gap");
    }
}
