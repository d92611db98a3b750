/*
 * Column metadata that adds nullability, remarks, default value, size and decimal digits to
 * MetaDataInfo. SchemaStringify reads its nullability and remarks.
 */
package com.jaltenor.fabric.interfaceSchema;

public class ExtendedMetaDataInfo extends MetaDataInfo {
    protected boolean isNullable;
    protected String remarks;
    protected Object columnDef;
    protected int columnSize;
    protected int decimalDigits;

    /**
     * The first three arguments go to MetaDataInfo; the rest are stored as given.
     */
    protected ExtendedMetaDataInfo(String columnName, String sqlColumnType, String columnTypeName, boolean isNullable, String remarks, Object columnDef, int columnSize, int decimalDigits) {
        super(columnName, sqlColumnType, columnTypeName);
        this.isNullable = isNullable;
        this.remarks = remarks;
        this.columnDef = columnDef;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
    }
}
