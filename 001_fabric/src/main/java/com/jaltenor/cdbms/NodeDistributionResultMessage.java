package com.jaltenor.cdbms;

import java.util.Collections;
import java.util.List;

/**
 * What one node returned for a distributed command: either an update count, or rows (then the
 * update count is -1).
 */
public class NodeDistributionResultMessage {
    private final int updateCount;
    private final List<Object[]> rows;

    public NodeDistributionResultMessage(int updateCount, List<Object[]> rows) {
        this.updateCount = updateCount;
        this.rows = rows == null ? Collections.emptyList() : rows;
    }

    /**
     * The update count, or -1 when the node returned rows.
     */
    public int updateCount() {
        return updateCount;
    }

    public List<Object[]> rows() {
        return rows;
    }

    /**
     * The first row, or null when there is none.
     */
    public Object[] first() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
