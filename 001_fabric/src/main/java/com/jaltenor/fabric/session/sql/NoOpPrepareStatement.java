package com.jaltenor.fabric.session.sql;

import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;

import java.sql.PreparedStatement;

/**
 * A write that is skipped: executing it changes nothing and reports no rows. Used for system-table
 * writes in async transactions. Everything else goes to the wrapped statement.
 */
public class NoOpPrepareStatement extends PreparedStatementDelegate {
    private int batchSize;

    public NoOpPrepareStatement(PreparedStatement ps) {
        super(ps);
    }

    @Override
    public boolean execute() {
        return false;
    }

    @Override
    public int executeUpdate() {
        return 0;
    }

    @Override
    public long executeLargeUpdate() {
        return 0;
    }

    @Override
    public void addBatch() {
        batchSize++;
    }

    /**
     * Reports zero rows for each batched execution.
     */
    @Override
    public int[] executeBatch() {
        int[] counts = new int[batchSize];
        batchSize = 0;
        return counts;
    }

    @Override
    public void clearBatch() {
        batchSize = 0;
    }
}
