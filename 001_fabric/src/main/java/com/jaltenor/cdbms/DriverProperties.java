/*
 * Holds server-wide settings whose defaults are the field initialisers; getInstance returns
 * whatever object Configurator.load builds for this class.
 */
package com.jaltenor.cdbms;

import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

/**
 * Server-wide settings for node distribution and the common (reference)
 * area.
 */
public class DriverProperties extends Settings {
    /**
     * When true, NodesDistributor runs a command with no affinity on this data centre's nodes only
     * and, if every node succeeds, starts one job for each other data centre.
     */
    @Settings.description("Distribute commands to the nodes of the local data centre only")
    public boolean DISTRIBUTE_LOCAL_DC_ONLY = false;

    @Settings.description("The maximum number of threads used by REF_BACKUP")
    public int MAX_REF_BACKUP_THREADS = 4;

    @Settings.description("The interval in seconds of recurring common table sync jobs")
    public long BG_REF_SYNC_INTERVAL_SEC = 300;

    /**
     * In milliseconds, unlike the seconds of the sync interval above.
     */
    @Settings.description("The default wait in ms for a running common table sync to end")
    public long MAX_REF_WAIT_TIME = 60000;

    public DriverProperties() {
    }

    public static DriverProperties getInstance() {
        return Configurator.load(DriverProperties.class);
    }

    /**
     * The system DB keyspace holding the server's own tables.
     */
    public String getCdbmsKeyspace() {
        return ClusterUtil.getCdbmsKeyspace();
    }
}
