package com.jaltenor.antlr4;

/**
 * A table name as it appears in a statement's text: its schema (null when not written), its name
 * and where the name starts and ends in the text (start inclusive, end exclusive).
 */
public class TableToken {

    private final String schema;
    private final String value;
    private final int start;
    private final int end;

    public TableToken(String schema, String value, int start, int end) {
        this.schema = schema;
        this.value = value;
        this.start = start;
        this.end = end;
    }

    public String getSchema() {
        return schema;
    }

    public String getValue() {
        return value;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return schema == null ? value : schema + "." + value;
    }
}
