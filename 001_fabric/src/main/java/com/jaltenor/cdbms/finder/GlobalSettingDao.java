package com.jaltenor.cdbms.finder;

/**
 * The finder's global settings templates in the system DB.
 */
public final class GlobalSettingDao {

    private GlobalSettingDao() {
    }

    /**
     * True when the keyspace name is a global settings template.
     */
    public static boolean isGlobal(String keyspace) {
        throw new UnsupportedOperationException("gap");
    }
}
