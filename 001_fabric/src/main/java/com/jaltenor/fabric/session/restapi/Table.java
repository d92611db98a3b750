/*
 * Bean pairing a table's Columns and Keys through getters and setters; both stay null until set.
 */
package com.jaltenor.fabric.session.restapi;

public class Table {
    private Columns columns;
    private Keys keys;

    public Columns getColumns() {
        return columns;
    }

    public void setColumns(Columns columns) {
        this.columns = columns;
    }

    public Keys getKeys() {
        return keys;
    }

    public void setKeys(Keys keys) {
        this.keys = keys;
    }
}
