/*
 * Mutable pair of a schema name and a catalog name, held in public fields.
 */
package com.jaltenor.fabric.interfaceSchema;

public class SchemaCatalog {
    public String schemaName;
    public String catalogName;

    public SchemaCatalog(String schema, String catalog) {
        schemaName = schema;
        catalogName = catalog;
    }
}
