/*
 * Cancels the pending synchronization of a common reference table across the cluster. After the
 * argument check, the coordinating side makes sure all nodes are alive and derives the offset
 * range still to cancel from the table's ref_status rows and its end offset. It stores that range
 * in the session and distributes the command, so each node runs executeLocal, which calls
 * refCancel for that range. It then stops the table's sync job. Once inside its try block it
 * always records a sync end and restarts the sync jobs, then returns one status row per node or
 * throws.
 */
package com.jaltenor.fabric.session.command.commonArea;

import com.jaltenor.cdbms.NodeDistributionResult;
import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.cdbms.commonArea.jobs.SyncCommonTableJobStarter;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.commonArea.CommonTablesManagerFactory;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class RefCancelCommand extends FabricDistributedCommand<CommandDefinition.REF_CANCEL> {
    private static final String REF_STATUS_COMMAND = "ref_status tables='%s'";
    private static final String DONE = "Done";
    private static final String CANCELED = "Canceled";

    public static final String FROM_OFFSET = "FROM_OFFSET";
    public static final String TO_OFFSET = "TO_OFFSET";

    protected static Log log = Log.a(RefCancelCommand.class);


    /**
     * Runs on the coordinating node; the argument and node-mode checks come before the try block,
     * so a failure there skips the sync-end and restart cleanup.
     */
    @Override
    protected FabricResult coordinate(FabricSession session,  StatementParams<CommandDefinition.REF_CANCEL> args) throws SQLException {
        Fabric.assertNotFdbOne();
        List<StatementParamsFrame<CommandDefinition.REF_CANCEL>> params = args.params();
        // Exactly one argument, the table name, is accepted.
        if (params.get(0).size() != 1) {
            throw new IllegalStateException("Invalid number of arguments, expected: ref_cancel " + CommandDefinition.REF_CANCEL.TABLE_NAME + "='schema.table_name'");
        }
        String tableName = params.get(0).string(CommandDefinition.REF_CANCEL.TABLE_NAME);
        Stats.commonRefCancel.hit(tableName);

        IllegalStateException ee = null;

        try {
            // Any node that is not ALIVE in the local-quorum view stops the cancel before any sync
            // state is read.
            if (FabricClusterAPI.getNodes(null, Consistency.LOCAL_QUORUM, null).stream().anyMatch(n -> n.getStatus() != FabricClusterAPI.NodeStatus.ALIVE)) {
                throw new IllegalStateException("One of the nodes status is not alive");
            }

            AtomicLong startOffset = new AtomicLong(0);
            long endOffset = CommonTablesManagerFactory.getInstance().getManager().tableEndOffset(tableName);
            // Each row is one node's sync state: column 5 is read as its offset, column 10 as its
            // status, and column 13 is checked for "Unresponsive".
            JdbcUtil.query(session, String.format(REF_STATUS_COMMAND, tableName)).each(row -> {
                long offset = Util.isEmpty(row.getString(5)) ? 0 : row.getLong(5);
                if ("Unresponsive".equals(row.getString(13))) {
                    throw new IllegalStateException("One of the nodes is unresponsive");
                }
                // The result is the largest value, over all rows and whatever their order, of the
                // offset plus one when that node is Done or Canceled; e.g. rows (4, Done) and (7,
                // Running) give 5 and then 7, so the start is 7.
                if (offset >= startOffset.get()) {
                    String status = row.getString(10);
                    if (DONE.equals(status) || CANCELED.equals(status)) {
                        startOffset.set(offset + 1);
                    } else {
                        startOffset.set(offset);
                    }
                }
            });
            // With an end offset of 10, a start of 10 means nothing remains and fails, while a
            // start of 9 still leaves offset 9 to cancel.
            if (startOffset.get() > endOffset - 1) {
                throw new IllegalStateException("One of the nodes is fully synced");
            }

            // Stored so the distributed call can carry the range to each node.
            session.set(FROM_OFFSET, startOffset);
            session.set(TO_OFFSET, endOffset);

            NodesDistributionResult result = distribute(session, args.query(), args.preparedParams(), true);

            // Any node error aborts here; the finally block still records the sync end and
            // restarts the jobs.
            if (result.hasErrors()) {
                Exception e = result.getFirstException();
                throw new IllegalStateException("REF_CANCEL command failed", e);
            }
            // stop the sync job
            JobsApiResult stopResult = JobsApi.stop(JobEntity.JobType.COMMONAREA_TABLE_SYNC,
                    JobEntity.JobType.COMMONAREA_TABLE_SYNC.name(),
                    JobEntity.JobType.COMMONAREA_TABLE_SYNC.name() + "_" + tableName);
            // A failed or timed-out stop is only logged, so the per-node results are still
            // returned.
            try {
                stopResult.waitForIt(13000);
            } catch (Exception e) {
                log.error("Failed to stop common table sync job", e);
            }
            // Any unresponsive node turns the whole command into an error, even though refCancel
            // may have run on the other nodes.
            for (NodeDistributionResult r : result.getNodesResults()) {
                FabricNode node = r.getNode();
                if (!r.isNodeResponsive()) {
                    throw new IllegalStateException("Node is not responsive  " + node);
                }
            }
            List<Object[]> messages = new ArrayList<>();
            result.getNodesResults().forEach(r -> {
                // Each node's status is the first value of the first result row it returned.
                String[] internal = new String[]{r.getNode().getGUID(), String.valueOf(Arrays.stream(r.getResultMessage().first()).findFirst().get())};
                messages.add(internal);
            });
            return FabricResult.simple(columns, types, messages);

        } catch (Throwable e) {
            ee = new IllegalStateException(e);
        } finally {
            try {
                // This also runs after a successful run; if it fails then, the exception thrown
                // from finally replaces the return value.
                CommonTablesManagerFactory.getInstance().getManager().addSyncEnd(tableName, session);
            } catch (SQLException e) {
                // When a failure is already held, this one is only logged, so the original cause
                // is the one thrown.
                if (ee != null) {
                    log.error(e);
                } else {
                    ee = new IllegalStateException(e);
                }
            }
            try {
                // Sync jobs are restarted in every outcome of the try block; a failure here is
                // only a warning.
                SyncCommonTableJobStarter.restartSyncCommonTableJobs(tableName);
            } catch (Exception e) {
                log.warn("Failed to restart sync job {} {}", tableName, e.getMessage());
            }
            if (ee != null) {
                throw ee;
            }
        }

        // Reached only for the compiler's flow analysis: the catch always sets ee, so the finally
        // block throws first.
        throw ee;
    }


    /**
     * Single-column header used by each node's executeLocal; columns and types below describe the
     * coordinator's per-node table.
     */
    private static final String column = "Status";
    private static final String[] columns = {"node", "status"};
    private static final Type[] types = new Type[]{String.class, String.class};

    private final Type columnType = String.class;

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.REF_CANCEL> statementParams) throws Exception {
        List<StatementParamsFrame<CommandDefinition.REF_CANCEL>> params = statementParams.params();
        String tableName = params.get(0).string(CommandDefinition.REF_CANCEL.TABLE_NAME);
        // Reads the range from the current session scope and parses each value with
        // Long.parseLong, which throws NumberFormatException on a null or non-numeric value.
        String fromOffset = (String) session.scope().current().get(FROM_OFFSET);
        String toOffset = (String) session.scope().current().get(TO_OFFSET);

        // refCancel returns one status string, which becomes the single row of the node's result.
        List<String> res = Collections.singletonList(CommonTablesManagerFactory.getInstance().getManager().
                refCancel(tableName, Long.parseLong(fromOffset), Long.parseLong(toOffset)));

        return FabricResult.simpleSingleColumn(column, columnType, res);
    }
}
