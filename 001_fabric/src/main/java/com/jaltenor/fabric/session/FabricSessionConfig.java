/*
 * Holds session-related settings of the "fabric" section, with each field initializer as the
 * default. FabricBoot loads it through Configurator.load, passes one instance to Fabric.initialize
 * and reads the three lazy-commit fields from another through suppliers when setting up
 * LazyCommitLRU.
 */
package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.cdbms.sync.SyncOnDemandMode;
import com.jaltenor.fabric.common.ini.Settings;

@Settings.section("fabric")
public class FabricSessionConfig extends Settings {
    @Settings.description("Set the default sync from source mode of the instance")
    public SyncMode SYNC_MODE = SyncMode.ON;

    @Settings.update(true)
    @Settings.description("Sync on demand default")
    public SyncOnDemandMode SYNC_ON_DEMAND = SyncOnDemandMode.FALSE;

    @Settings.hidden
    @Settings.description("Cache parent rows to increase performance")
    public boolean CACHE_PARENT_ROWS = true;

    /**
     * Default 1.
     */
    @Settings.description("The max threads to use when sync populations in parallel")
    public int MAX_PARALLEL_SYNC_SAME_ORDER = 1;

    @Settings.description("Statement parser SIMPLE/CACHE")
    public String STATEMENT_PARSER = "CACHE";

    @Settings.description("FabricSession parser statement cache size")
    public int PARSER_STATEMENT_CACHE_SIZE = 100;

    @Settings.description("Enable command 'delete instances if not exist <LU>'")
    public boolean DELETE_INSTANCES_IF_NOT_EXIST_COMMAND_ENABLED = false;

    /**
     * 60000 ms is 60 seconds.
     */
    @Settings.description("remote sync timeout value in ms, default 1 min")
    public long REMOTE_SYNC_TIMEOUT_MS = 60000;

    @Settings.hidden
    @Settings.update(true)
    @Settings.description("attach policy  LATEST/ANY/TRY_LATEST")
    public String ATTACH_POLICY = "LATEST";

    /**
     * Defaults to ANY, while ATTACH_POLICY defaults to LATEST; FabricBoot hands this value to
     * LazyCommitLRU.
     */
    @Settings.hidden
    @Settings.update(true)
    @Settings.description("lazy commit attach policy  LATEST/ANY/TRY_LATEST")
    public String LAZY_COMMIT_ATTACH_POLICY = "ANY";

    /**
     * Read by FabricBoot's supplier as the lazy-commit cache's maximum number of entries.
     */
    @Settings.hidden
    @Settings.update(true)
    @Settings.description("lazy commit lru cache max size")
    public int LAZY_COMMIT_LRU_MAX_SIZE = 1000;

    /**
     * Interpreted in minutes, since FabricBoot passes TimeUnit.MINUTES; the default 120 is two
     * hours.
     */
    @Settings.hidden
    @Settings.update(true)
    @Settings.description("lazy commit lru cache expire after write")
    public int LAZY_COMMIT_EXPIRE_AFTER_WRITE_MIN = 120;

    @Settings.hidden
    @Settings.update(true)
    @Settings.description("decision function result will be used before sync mode or schema change")
    public boolean SYNC_BY_DECISION_FUNCTION = true;

    @Settings.hidden
    @Settings.update(true)
    @Settings.description("Look for the real exception of the sync in case of dbone and the exception is wrapped with 'current transaction is aborted, commands ignored until end of transaction block'")
    public boolean UNWRAP_REAL_SYNC_EXCEPTION = false;

    @Settings.hidden
    @Settings.update(true)
    @Settings.description("lu table relations as jdbc metadata (getExportedKeys, getImportedKeys)")
    public boolean LU_FOREIGN_KEY_METADATA = true;
}
