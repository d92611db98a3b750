package com.jaltenor.fabric.session.sql;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.SimpleResultSet;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.sql.ResultSetMetaData;

/**
 * A JDBC result set over the rows of a {@link FabricResult}; closing it closes the result.
 */
public class FabricResultSet extends SimpleResultSet {
    private final FabricResult result;
    private final String[] columns;

    public FabricResultSet(FabricResult result) {
        this(result, result.columns());
    }

    private FabricResultSet(FabricResult result, String[] columns) {
        super(columns, result.types(), result);
        this.result = result;
        this.columns = columns;
    }

    /**
     * Whether the result has a column of that label, ignoring case.
     */
    public boolean containsColumn(String column) {
        for (String c : columns) {
            if (c.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Column labels and types of the result; fuller than the plain result set's metadata, so the
     * rows can be copied into a table (AUTO_MDB_SCOPE).
     */
    @Override
    public ResultSetMetaData getMetaData() {
        return new FabricResultSetMetaData(columns, result.types());
    }

    @Override
    public void close() {
        if (!isClosed()) {
            super.close();
            Util.safeClose(result);
        }
    }
}
