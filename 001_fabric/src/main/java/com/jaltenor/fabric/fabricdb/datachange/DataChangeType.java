package com.jaltenor.fabric.fabricdb.datachange;

/**
 * The kind of a row change in a micro-DB table.
 */
public enum DataChangeType {
    INSERT, UPDATE, DELETE
}
