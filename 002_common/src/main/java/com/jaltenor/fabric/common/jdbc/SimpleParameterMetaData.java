/*
 * Supplies JDBC parameter metadata from a fixed array of java.sql.Types codes, with
 * getParameterType reading it by parameter index.
 */
package com.jaltenor.fabric.common.jdbc;

import java.sql.SQLException;

public class SimpleParameterMetaData extends AbstractParameterMetaData {

    private final int[] types;

    public SimpleParameterMetaData(int[] types) {
        this.types = types;
    }

    @Override
    public int getParameterCount() {
        return types.length;
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        // Indexes are 1-based as in JDBC: with three types, param 3 reads types[2], while 0 or 4
        // throws.
        if (param < 1 || param > types.length) {
            throw new SQLException("Parameter index out of bounds " + param + "/" + types.length);
        }

        return types[param-1];
    }

}
