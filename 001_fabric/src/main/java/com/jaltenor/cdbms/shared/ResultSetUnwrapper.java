package com.jaltenor.cdbms.shared;

/**
 * The web API writer registered for JDBC result sets: an endpoint that returns a
 * {@link java.sql.ResultSet} is written as its rows.
 */
public class ResultSetUnwrapper {

    public ResultSetUnwrapper() {
    }
}
