package com.jaltenor.fabric.catalog;

/**
 * Kind of each catalog node. The INTERFACE_* values form the source-side hierarchy.
 */
public enum NodeTypes {
    UNKNOWN,
    PROJECT,
    INTERFACE,      // interface node
    INTERFACE_SCHEMA, // source db schema
    INTERFACE_TABLE,   // table
    INTERFACE_COLUMN,   // column
    COMMON,         // population,iid,rootTable, etc.
    SCHEMA,
    TABLE,
    COLUMN,
    API,
    API_FIELD
}
