/*
 * Holds server-wide feature switches read through Configurator. Each public field is a setting:
 * its annotation gives the description and its initializer the default. All default to off except
 * the write-statement type cache limit.
 */
package com.jaltenor.cdbms.shared;

import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

/**
 * Server-wide switches.
 */
public class GlobalProperties extends Settings {

    @Settings.description("Read interface schemas from the data catalog graph before the interface itself")
    public boolean ENABLE_DATA_DISCOVERY = false;

    @Settings.description("Maximum entries of the cache of prepared write statement types")
    public long FABRIC_WRITE_PREPARED_TYPES_CACHE_LIMIT = 1000;

    @Settings.description("Allow sessions to switch to the DB interface proxy mode")
    public boolean ENABLE_DB_INTERFACE_PROXY = false;

    @Settings.description("Allow sessions to switch to the system DB proxy mode")
    public boolean ENABLE_SYSTEM_DB_PROXY = false;

    @Settings.description("An instance not found in its source is deleted partially, keeping its finder entries")
    public boolean PARTIAL_INSTANCE_DELETE = false;

    public GlobalProperties() {
    }

    public static GlobalProperties getInstance() {
        // Each call asks Configurator to load the class; no instance is kept here.
        return Configurator.load(GlobalProperties.class);
    }
}
