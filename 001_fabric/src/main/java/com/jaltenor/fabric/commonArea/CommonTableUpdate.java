package com.jaltenor.fabric.commonArea;

import java.util.List;

/**
 * One message of a common table's update topic: the statements of one committed common-area
 * transaction (or a marker), applied by every node's consumer of the table in topic order.
 *
 * @param transactionId the transaction that wrote it
 * @param table         the schema-qualified common table
 * @param type          what the message is
 * @param snapshot      true when the statements replace the table's whole content
 * @param statements    the statements with their parameters, in order
 * @param time          when the transaction began (for SYNC: the time the table is synced to)
 */
public record CommonTableUpdate(String transactionId, String table, Type type, boolean snapshot, List<Statement> statements, long time) {

    /**
     * The kind of update: none yet (a consumer's initial state), a user write, a sync of the table,
     * the end of a sync (REF_CANCEL), or a sync error.
     */
    public enum Type {
        NONE, UPDATE, SYNC, SYNC_END, SYNC_ERROR
    }

    /**
     * A statement and its parameters.
     */
    public record Statement(String sql, Object[] params) {
    }
}
