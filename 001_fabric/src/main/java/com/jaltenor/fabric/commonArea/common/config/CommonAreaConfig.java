/*
 * Holds the common area's tunables as public fields with defaults, read from the "common_area"
 * section. Callers reach them through INSTANCE(), which passes this class to Configurator.load.
 */
package com.jaltenor.fabric.commonArea.common.config;

import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

/**
 * Settings of the common (reference) area.
 */
@Settings.section("common_area")
public class CommonAreaConfig extends Settings {
    @Settings.description("When true, this node does not consume common table updates")
    public boolean NO_UPDATES_FROM_SUBSCRIBER = false;

    /**
     * The default of 60000 ms is one minute. The field is a long, so longer waits also fit.
     */
    @Settings.description("Milliseconds ref_sync_wait waits for a table's sync job")
    public long SYNC_WAIT_TIMEOUT = 60000;

    /**
     * With the default empty string the sync jobs are not pinned to any node.
     */
    @Settings.description("Affinity of the common table sync jobs; empty means any node")
    public String SYNC_JOBS_AFFINITY = "";

    @Settings.description("When true, dropping the reference LU deletes the common tables' topics")
    public boolean DELETE_TOPICS_ON_DROP = false;

    public CommonAreaConfig() {
    }

    public static CommonAreaConfig INSTANCE() {
        return Configurator.load(CommonAreaConfig.class);
    }
}
