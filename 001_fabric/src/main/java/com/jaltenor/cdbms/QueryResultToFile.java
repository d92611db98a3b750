package com.jaltenor.cdbms;

import com.jaltenor.cdbms.types.OutputArgs;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes a query's result set to the file named by the session's OUTPUT option.
 */
public class QueryResultToFile {
    private final OutputArgs outputArgs;

    public QueryResultToFile(OutputArgs outputArgs) {
        this.outputArgs = outputArgs;
    }

    /**
     * Writes all rows and returns how many were written.
     */
    public long writeToFile(ResultSet resultSet) throws IOException, SQLException {
        throw new UnsupportedOperationException("gap");
    }
}
