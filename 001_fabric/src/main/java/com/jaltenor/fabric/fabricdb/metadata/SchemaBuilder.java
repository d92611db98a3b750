package com.jaltenor.fabric.fabricdb.metadata;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reads a schema (tables, columns, keys, indices, views) back from the database behind a connection.
 */
public class SchemaBuilder {
    private final Connection connection;

    private SchemaBuilder(Connection connection) {
        this.connection = connection;
    }

    public static SchemaBuilder get(Connection connection) {
        return new SchemaBuilder(connection);
    }

    /**
     * The schema of that name as the database holds it.
     */
    public Schema build(String schemaName) throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * A schema holding the given tables and the indices the database holds on them.
     */
    public Schema buildIndex(String schemaName, Table[] tables) throws SQLException {
        throw new UnsupportedOperationException("gap");
    }
}
