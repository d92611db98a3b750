package com.jaltenor.cdbms.finder;

/**
 * Removes a deleted instance from the instance finder's tables.
 */
public final class FinderDeleteUtil {

    private FinderDeleteUtil() {
    }

    public static void deleteInstance(String luName, String iid) {
        CassandraDao.deleteRows(luName, iid);
    }
}
