package com.jaltenor.cdbms.finder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates and releases the finder DAO of each LU.
 */
public final class LuDaoFactory {

    private static final Map<String, LuDaoInterface> daos = new ConcurrentHashMap<>();

    private LuDaoFactory() {
    }

    /**
     * The DAO of the LU's finder cache rows (iidf_rows), created on first use.
     */
    public static LuDaoInterface getLuDao(String luName) {
        return daos.computeIfAbsent(luName, lu -> () -> CassandraDao.deleteRows(lu, null));
    }

    /**
     * Releases the DAO of that LU.
     */
    public static void dropLuDao(String luName) {
        daos.remove(luName);
    }
}
