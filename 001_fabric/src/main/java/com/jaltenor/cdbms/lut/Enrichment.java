package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.execution.Execution;

import java.sql.SQLException;

/**
 * An enrichment function of an LU table, run after the table is synced.
 */
public class Enrichment {

    /** The table the enrichment belongs to. */
    public String k2StudioName;
    public int k2StudioType;
    public String columnName;

    public void execute(Execution<?, ?> execution) throws ReflectiveOperationException, InterruptedException, SQLException {
        throw new UnsupportedOperationException("gap");
    }
}
