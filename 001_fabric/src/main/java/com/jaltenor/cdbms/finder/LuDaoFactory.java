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

    public static LuDaoInterface getLuDao(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Releases the DAO of that LU.
     */
    public static void dropLuDao(String luName) {
        daos.remove(luName);
    }
}
