package com.jaltenor.cdbms.finder;

/**
 * Creates and releases the finder DAO of each LU.
 */
public final class LuDaoFactory {

    private LuDaoFactory() {
    }

    public static LuDaoInterface getLuDao(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Releases the DAO of that LU.
     */
    public static void dropLuDao(String luName) {
        throw new UnsupportedOperationException("gap");
    }
}
