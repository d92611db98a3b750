/*
 * Holds the system_db settings section, whose LOG_QUERIES flag (off by default) makes
 * InternalDb.execute log each query and its parameters at info level.
 */
package com.jaltenor.internalDb;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * System DB settings.
 */
@Settings.section("system_db")
public class InternalDbConfig extends Settings {
    @Settings.description("Log every query sent to the system DB through the system DB proxy")
    public boolean LOG_QUERIES = false;

    public InternalDbConfig() {
    }
}
