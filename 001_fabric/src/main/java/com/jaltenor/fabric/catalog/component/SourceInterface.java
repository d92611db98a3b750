/*
 * Connection details of one source interface, with a check for sqlite-style interfaces.
 */
package com.jaltenor.fabric.catalog.component;

public record SourceInterface(String name, String schema, String db, String dbType, String dbHost, int dbPort,
                              String dbUser, String connString, String driver) {
    /**
     * True when the name is "sqlite" or "ludb" in any case; a null name gives false.
     */
    public boolean isSqlite() {
        return "sqlite".equalsIgnoreCase(name) || "ludb".equalsIgnoreCase(name);
    }
}
