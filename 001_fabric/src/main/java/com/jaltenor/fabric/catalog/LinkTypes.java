package com.jaltenor.fabric.catalog;

/**
 * Kinds of edges written between catalog nodes.
 */
public enum LinkTypes {
    USE,
    /**
     *  1. LuSchema->Table
     *  2. Interface->InterfaceSchema-> Table -> Column
     *  3. ApiGroup -> Api
     *  */
    CONTAINED,
    POPULATION_KEYS
}
