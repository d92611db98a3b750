package com.jaltenor.cdbms.dao;

/**
 * System DB access to the per-instance records of the LU types.
 */
public class LuInstanceDao {
    public static LuInstanceDao instance = new LuInstanceDao();

    /**
     * The version of the last sync of an instance, 0 or less when it was never synced.
     */
    public long getInstanceVersion(String luName, String iid) {
        throw new UnsupportedOperationException("gap");
    }
}
