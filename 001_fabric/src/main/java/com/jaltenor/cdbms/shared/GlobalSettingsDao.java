package com.jaltenor.cdbms.shared;

import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.Map;

/**
 * Cluster-wide settings kept in the system DB: LU globals, config overrides, the effective
 * globals status and the active environment. Each change is kept in a history by version.
 */
public interface GlobalSettingsDao {

    /**
     * The kinds of stored settings.
     */
    enum GlobalSettingName {
        GLOBAL,
        CONFIG_OVERRIDES,
        EFFECTIVE_GLOBAL,
        ACTIVE_ENVIRONEMENT
    }

    /**
     * Stores a value under (name, scope, key), recording the user who changed it.
     */
    void updateSetting(String user, GlobalSettingName name, String scope, String key, String value);

    void deleteSetting(String user, GlobalSettingName name, String scope, String key);

    /**
     * The current value, or null.
     */
    String getSetting(GlobalSettingName name, String scope, String key);

    /**
     * Every key and value of a scope, e.g. the globals of one LU.
     */
    Map<String, String> getSettings(GlobalSettingName name, String scope);

    /**
     * The stored versions of a setting (columns version, user, node, value); a null scope and key
     * with a version selects that one version.
     */
    InternalDbResult getSettingsHistory(GlobalSettingName name, String scope, String key, Long version);
}
