package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.execution.Execution;

import java.sql.SQLException;

/**
 * An enrichment function of an LU table, run after the table is synced: the LU function named
 * {@link #columnName}, called with no arguments as a function of the sync.
 */
public class Enrichment {

    /** The table the enrichment belongs to. */
    public String k2StudioName;
    public int k2StudioType;
    public String columnName;

    public void execute(Execution<?, ?> execution) throws ReflectiveOperationException, InterruptedException, SQLException {
        LUType luType = execution.context().input().luType();
        try {
            luType.getLudbFunction(columnName).invoke(execution, new Object[0]);
        } catch (ReflectiveOperationException | InterruptedException | SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Enrichment %s of table %s failed: %s", columnName, k2StudioName, e.getMessage()), e);
        }
    }
}
