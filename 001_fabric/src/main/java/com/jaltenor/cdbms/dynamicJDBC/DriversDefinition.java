package com.jaltenor.cdbms.dynamicJDBC;

/**
 * The SQL dialect facts of a JDBC driver that queries built against a source database need.
 */
public class DriversDefinition {

    public String enclosureStartCharacter = "\"";
    public String enclosureEndCharacter = "\"";
    public String aliasAfterInnerQuery = "";
    public boolean nestedQueries = true;
    public boolean supportsConditionalOr = true;
    public String metadataQueryFksList;
    public String metadataQueryPksList;

    public String getEnclosureStartCharacter() {
        return enclosureStartCharacter;
    }

    public String getEnclosureEndCharacter() {
        return enclosureEndCharacter;
    }

    public String getAliasAfterInnerQuery() {
        return aliasAfterInnerQuery;
    }

    public boolean isNestedQueries() {
        return nestedQueries;
    }

    public boolean isSupportsConditionalOr() {
        return supportsConditionalOr;
    }

    /** The driver's own query for foreign keys, or empty to use JDBC metadata. */
    public String getMetadataQueryFksList() {
        return metadataQueryFksList;
    }

    /** The driver's own query for primary keys, or empty to use JDBC metadata. */
    public String getMetadataQueryPksList() {
        return metadataQueryPksList;
    }
}
