package com.jaltenor.fabric.session.sql;

import com.jaltenor.fabric.fabricdb.metadata.Schema;

import java.util.Set;

/**
 * The process-wide registry of the deployed schemas: their definitions, which schemas hold each
 * table, which tables hold each column, and the CDC types and tables of each LU.
 */
public class SchemaMetadata {
    private static final SchemaMetadata INSTANCE = new SchemaMetadata();

    private SchemaMetadata() {
    }

    public static SchemaMetadata instance() {
        return INSTANCE;
    }

    /**
     * Records that the schema holds the table.
     */
    public void add(String table, String schema) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Records that the table owner (the table, or schema.table for reference schemas) holds the
     * column.
     */
    public void addColumn(String column, String tableOwner) {
        throw new UnsupportedOperationException("gap");
    }

    public void addSchema(String name, Schema schema) {
        throw new UnsupportedOperationException("gap");
    }

    public void removeSchema(String name) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Removes the table records of the schema but keeps the schema.
     */
    public void removeSchemaTables(String name) {
        throw new UnsupportedOperationException("gap");
    }

    public void removeTable(String table, String schema) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The schemas that hold the table, as a new mutable set.
     */
    public Set<String> tableSchemas(String table) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The table owners that hold the column, as a new set.
     */
    public Set<String> columnTables(String column) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The names of the deployed schemas, as a new mutable set.
     */
    public Set<String> deployedSchemas() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean verifySchemaExists(String name) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The schema definition, or null when the schema is not deployed.
     */
    public Schema getSchema(String name) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The CDC types the LU's tables are indexed under; null or empty when it has none.
     */
    public Set<String> cdcTypes(String lu) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The LU's tables that have CDC indexes; null or empty when it has none.
     */
    public Set<String> getCdcTables(String lu) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isCdcTable(String lu, String table) {
        throw new UnsupportedOperationException("gap");
    }
}
