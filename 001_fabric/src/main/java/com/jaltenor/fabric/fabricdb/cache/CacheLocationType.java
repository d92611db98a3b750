package com.jaltenor.fabric.fabricdb.cache;

/**
 * Where the micro-DBs of a schema are cached.
 */
public enum CacheLocationType {
    Default
}
