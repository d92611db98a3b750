package com.jaltenor.fabric.commonArea;

import com.jaltenor.fabric.fabricdb.metadata.Schema;

import java.util.List;

/**
 * Entry points of the common area: table transactions, table deploy and drop.
 */
public class CommonTablesAPI {
    private CommonTablesAPI() {
    }

    public static CommonTableTransaction beginTransaction(String table) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * A transaction on the table; a local one is not published to the other nodes.
     */
    public static CommonTableTransaction beginTransaction(String table, boolean local) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Deploys one common table of the schema.
     */
    public static void deploy(Schema schema, String table, boolean postIndexCreate) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Drops the schema-qualified common tables.
     */
    public static void dropTables(List<String> tables) {
        throw new UnsupportedOperationException("gap");
    }
}
