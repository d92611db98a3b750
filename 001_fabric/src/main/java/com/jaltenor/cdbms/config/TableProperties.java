package com.jaltenor.cdbms.config;

import com.jaltenor.cdbms.finder.TableProperty;

import java.nio.file.Path;
import java.util.List;

/**
 * The instance-id finder table configuration of every LU: for each LU, the source tables it reads
 * and their properties. A separate test instance is used to validate a configuration file.
 */
public class TableProperties {

    /** Separates a table name from the name of its sub table. */
    public static final String tableAppender = "__";

    private static final TableProperties instance = new TableProperties();
    private static volatile TableProperties testInstance;

    private final TablesCache cache = new TablesCache();
    private volatile boolean allLoaded = true;

    public static TableProperties getInstance() {
        return instance;
    }

    public static void newTestInstance() {
        testInstance = new TableProperties();
    }

    public static TableProperties getTestInstance() {
        return testInstance;
    }

    /** The cache key of a source table. */
    public static String buildKey(String table, String schema) {
        throw new UnsupportedOperationException("gap");
    }

    /** Loads the configuration file into the cache, for one LU or for all when luName is null. */
    public void loadConfiguration(Path file, boolean replace, String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean allConfigurationsLoadedSuccessfully() {
        return allLoaded;
    }

    public TablesCache getCache() {
        return cache;
    }

    public TablesCache getLuTablesCache() {
        return cache;
    }

    public LuTablesMap getLuMap(String luName) {
        return cache.get(luName);
    }

    public List<TableProperty> getTablePropertyListForLu(String luName, String key) {
        LuTablesMap map = cache.get(luName);
        return map == null ? null : map.get(key);
    }

    public void removeLu(String luName) {
        cache.remove(luName);
    }
}
