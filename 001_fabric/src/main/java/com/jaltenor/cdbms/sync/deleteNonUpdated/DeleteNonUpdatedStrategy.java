package com.jaltenor.cdbms.sync.deleteNonUpdated;

import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;

import java.sql.SQLException;
import java.util.function.Supplier;

/**
 * Deletes, after a sync, the rows of one micro-DB table that the sync did not write: {@link #prepare()} marks
 * the rows present before the sync, {@link #deleteNonUpdated()} deletes the marked rows no population touched.
 */
public class DeleteNonUpdatedStrategy {
    private final TableSchema table;
    private final Supplier<FabricDBConnection> connection;

    public DeleteNonUpdatedStrategy(TableSchema table, Supplier<FabricDBConnection> connection) {
        this.table = table;
        this.connection = connection;
    }

    public void prepare() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    public void deleteNonUpdated() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }
}
