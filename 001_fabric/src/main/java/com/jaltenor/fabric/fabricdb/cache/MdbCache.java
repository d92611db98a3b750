package com.jaltenor.fabric.fabricdb.cache;

/**
 * The local cache of micro-DB instances.
 */
public class MdbCache {

    /**
     * Which copy of an instance an attach takes: the latest stored one, any cached one, the cached one or a new
     * empty one, or the latest if it can be had.
     */
    public enum Mode {
        LATEST, ANY, CACHED_OR_NEW, TRY_LATEST
    }
}
