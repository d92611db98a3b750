package com.jaltenor.cdbms.shared;

/**
 * Hands out the system DB implementation of {@link GlobalSettingsDao}.
 */
public final class GlobalSettingsDaoFactory {

    private GlobalSettingsDaoFactory() {
    }

    public static GlobalSettingsDao getDao() {
        throw new UnsupportedOperationException("gap");
    }
}
