/*
 * Holds the micro-DB engine's settings as public fields with defaults, read from the "fabricdb"
 * section through DEFAULT(), which passes this class to Configurator.load. commonsBackupStorage
 * normalises the backup storage name for callers that compare it with "none".
 */
package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

/**
 * Settings of the micro-DB engine.
 */
@Settings.section("fabricdb")
public class FabricDBConfig extends Settings {
    @Settings.description("The micro-DB engine")
    public IFabricDB.Engine FABRICDB_ENGINE = IFabricDB.Engine.sqlite;

    @Settings.description("The storage that common (reference) backups go to; 'none' disables them")
    public String COMMONS_BACKUP_DEFAULT_STORAGE = "none";

    @Settings.description("How long taking an instance's write lock waits for another session to release it, in ms")
    public long MDB_LOCK_TIMEOUT_MS = 10_000;

    public FabricDBConfig() {
    }

    public static FabricDBConfig DEFAULT() {
        return Configurator.load(FabricDBConfig.class);
    }

    /**
     * The backup storage of the common area, "none" when not set.
     */
    public String commonsBackupStorage() {
        // An empty value falls back to "none". Any other value loses its surrounding whitespace,
        // so " s3 " becomes "s3".
        return Util.isEmpty(COMMONS_BACKUP_DEFAULT_STORAGE) ? "none" : COMMONS_BACKUP_DEFAULT_STORAGE.trim();
    }
}
