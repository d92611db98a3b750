/*
 * A job that copies one common table's rows and its _k2_objects_info rows into a snapshot
 * transaction, then commits it. process skips everything when the "common_area_pubsub"
 * configuration type is MEMORY; otherwise it opens an operation log, a database connection and a
 * transaction, converts the transaction to a snapshot, and streams both result sets through
 * sendToSnapshot. Any error rolls back the transaction and is rethrown. quit, called from another
 * thread, sets the cancellation token, which makes sendToSnapshot stop and throw, so the
 * transaction is rolled back.
 */
package com.jaltenor.fabric.session.commonArea;

import com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings.BasicPubSubConfiguration;
import com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings.PubSubConfiguration;
import com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings.PubSubConfigurationFactory;
import com.jaltenor.cdbms.jobs.Job;
import com.jaltenor.cdbms.shared.CancellationToken;
import com.jaltenor.cdbms.shared.logging.OperationLog;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.commonArea.CommonTableTransaction;
import com.jaltenor.fabric.commonArea.CommonTablesAPI;
import com.jaltenor.fabric.session.Fabric;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class ReplicateCommonTableJob extends Job  {
    private static final Log logger = Log.a(ReplicateCommonTableJob.class);
    private static final String SELECT_DATA_QUERY = "SELECT * FROM %s.\"%s\"";
    private static final String SELECT_K2_OBJECTS_QUERY = "SELECT * FROM %s._k2_objects_info WHERE table_name = ?";
    /**
     * INSERT OR REPLACE lets a row whose key already exists overwrite the earlier one instead of
     * failing.
     */
    private static final String INSERT_QUERY = "INSERT OR REPLACE INTO %s.\"%s\" VALUES (%s)";
    /**
     * Shared between quit and the row loop in sendToSnapshot.
     */
    private final CancellationToken cancellationToken = new CancellationToken();

    /**
     * The job identity given to Job is the common_table argument.
     */
    public ReplicateCommonTableJob(String name, Map<String, String> args) {
        super(args.get("common_table"));
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        // Replication is skipped when the common area pub/sub runs in MEMORY mode
        PubSubConfiguration config = Util.rte(() -> PubSubConfigurationFactory.produce("common_area_pubsub"));
        String type = config.get(BasicPubSubConfiguration.TYPE.getName()).toString();
        if ("MEMORY".equals(type)) {
            logger.warn("Replicate job won't run in MEMORY mode");
            return null;
        }

        String commonTablename = args.get("common_table");
        // A missing or non-numeric job-creation-time throws NumberFormatException before any
        // connection is opened.
        long createTimeMillis = Long.parseLong(args.get("job-creation-time"));
        TableSchema ts = TableSchema.parse(commonTablename);

        // Resources close in reverse order: transaction, connection, then the operation log.
        try(OperationLog opLog = new OperationLog("Replicate common table " + commonTablename, logger);
            Connection conn = Fabric.getFabricDbConnection();
            CommonTableTransaction snapshot = CommonTablesAPI.beginTransaction(commonTablename)) {

            snapshot.convertToSnapshot();

            try {
                // Select common table data and send to snapshot
                String selectQuery = String.format(SELECT_DATA_QUERY, ts.schemaName, ts.tableName);
                try (Statement selectStmt = conn.createStatement();
                     ResultSet rs = selectStmt.executeQuery(selectQuery);) {
                    sendToSnapshot(snapshot, rs, ts, cancellationToken);
                }

                // Select k2 objects info data and send to snapshot
                try (PreparedStatement prepStmt = conn.prepareStatement(String.format(SELECT_K2_OBJECTS_QUERY, ts.schemaName));) {
                    // table_name is looked up upper-cased.
                    prepStmt.setString(1, ts.tableName.toUpperCase());
                    try (ResultSet rs = prepStmt.executeQuery();) {
                        // These rows target _k2_objects_info in the table's own schema inside the
                        // snapshot.
                        sendToSnapshot(snapshot, rs, TableSchema.parse("_k2_objects_info", ts.schemaName), cancellationToken);
                    }
                }

                snapshot.commit();
            }
            catch (Exception ex) {
                // Rollback comes before the rethrow, so the job fails with no partial snapshot
                // committed.
                snapshot.rollback(ex.getMessage());
                throw ex;
            }
        }

        return null;
    }

    /**
     * Copies each row's columns 1..n into params[0..n-1] and sends them with the one prebuilt
     * insert; the token is checked after each rs.next, so a row fetched when cancellation is seen
     * is not sent.
     */
    private static void sendToSnapshot(CommonTableTransaction snapshot, ResultSet rs, TableSchema tableSchema, CancellationToken cancellationToken)
            throws SQLException {
        String insertQuery = buildInsertQuery(rs, tableSchema);
        while (rs.next() && !cancellationToken.isCancelled()) {
            Object[] params = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = rs.getObject(i + 1);
            }
            snapshot.executePrepared(insertQuery, params);
        }

        // A cancelled run throws so the caller's catch rolls the snapshot back.
        if (cancellationToken.isCancelled()) {
            throw new RuntimeException("Job was stopped");
        }
    }

    /**
     * Example: three columns give "?,?,?," trimmed to "?,?,?", producing INSERT OR REPLACE INTO
     * schema."table" VALUES (?,?,?); with zero columns substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    private static String buildInsertQuery(ResultSet rs, TableSchema ts) throws SQLException {
        StringBuilder sb = new StringBuilder();
        int columnsCount = rs.getMetaData().getColumnCount();
        for(int i = 0; i < columnsCount; i++) {
            sb.append("?,");
        }
        return String.format(INSERT_QUERY, ts.schemaName, ts.tableName, sb.substring(0, sb.length()-1));
    }

    @Override
    public void quit() {
        cancellationToken.cancel();
    }
}
