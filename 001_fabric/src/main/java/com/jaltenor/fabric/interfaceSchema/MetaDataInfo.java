package com.jaltenor.fabric.interfaceSchema;

/**
 * A column of an interface's schema: its name, its java.sql.Types code as text, and the type name
 * the source database gives it.
 */
public class MetaDataInfo {
    protected String columnName;
    protected String sqlColumnType;
    protected String dbColumnType;

    protected MetaDataInfo(String columnName, String sqlColumnType, String dbColumnType) {
        this.columnName = columnName;
        this.sqlColumnType = sqlColumnType;
        this.dbColumnType = dbColumnType;
    }
}
