package com.jaltenor.cdbms.cluster;

/**
 * The consistency level used when the cluster's node table is read from the system DB.
 */
public enum Consistency {
    LOCAL_QUORUM,
    QUORUM
}
