package com.jaltenor.fabric.cdc.msgs;

/**
 * How a table or column changed in a CDC schema update.
 */
public enum CdcUpdateType {
    ADDED, REMOVED, UPDATED
}
