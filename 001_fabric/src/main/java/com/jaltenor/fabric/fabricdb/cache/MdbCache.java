package com.jaltenor.fabric.fabricdb.cache;

/**
 * The local cache of micro-DB instances: each instance attached on a node has one local copy (a file) that
 * the connections attaching it share, next to the stored copy with its version.
 */
public class MdbCache {

    /**
     * Which copy of an instance an attach takes.
     */
    public enum Mode {
        /**
         * The stored copy: the cached one only if it holds the stored version; a new empty one if none is stored.
         */
        LATEST,
        /**
         * The cached copy if there is one, else the stored one, else a new empty one.
         */
        ANY,
        /**
         * The cached copy if there is one, else a new empty one; the storage is not read.
         */
        CACHED_OR_NEW,
        /**
         * As LATEST, but the cached copy when the storage cannot be read.
         */
        TRY_LATEST
    }
}
