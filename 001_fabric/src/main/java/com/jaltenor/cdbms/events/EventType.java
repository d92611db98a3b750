package com.jaltenor.cdbms.events;

/**
 * The LU events that can run user functions, named as in the LU definition.
 */
public enum EventType {
    SyncSucceeded,
    SyncFailed,
    DeleteInstanceSucceeded
}
