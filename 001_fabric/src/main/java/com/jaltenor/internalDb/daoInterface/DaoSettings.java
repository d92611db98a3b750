package com.jaltenor.internalDb.daoInterface;

/**
 * Per-DAO settings of the system DB access, selected by {@link Key}.
 */
public class DaoSettings {

    private DaoSettings() {
    }

    /**
     * The DAOs that have their own settings.
     */
    public enum Key {
        RECOVERY
    }
}
