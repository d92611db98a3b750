package com.jaltenor.fabric.fabricdb.metadata;

import java.sql.Connection;

/**
 * The DDL dialect of the database behind a connection: identifier quoting and schema creation.
 */
public class SchemaDDL {

    /**
     * The dialect of the database behind the connection.
     */
    public static SchemaDDL get(Connection connection) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The identifier in double quotes, with inner double quotes doubled.
     */
    public String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * The statement that creates the schema of that name.
     */
    public String create(String schemaName) {
        throw new UnsupportedOperationException("gap");
    }
}
