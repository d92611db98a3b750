package com.jaltenor.cdbms.commonArea.jobs;

/**
 * A common-table job failed on a table.
 */
public class CommonTableJobException extends RuntimeException {
    private final String table;

    public CommonTableJobException(String message, String table) {
        super(message);
        this.table = table;
    }

    public String getTable() {
        return table;
    }
}
