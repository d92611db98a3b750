package com.jaltenor.cdbms.finder;

/**
 * The finder's cache tables of one LU.
 */
public interface LuDaoInterface {

    void dropCacheTables();
}
