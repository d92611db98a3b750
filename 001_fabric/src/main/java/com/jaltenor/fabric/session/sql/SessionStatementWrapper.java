/*
 * Wraps JDBC statements for a session so that every execution passes through postExecute.
 * postExecute records the update count and may send a query's rows to an output file set in the
 * session scope. It also audits each execution, whether it succeeds or fails. The
 * prepared-statement wrapper routes all calls through an inner StatementDelegateWrapper, which
 * holds the update count and the audit logic. The audit details come from a Supplier that is
 * called only after execution.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.antlr4.SQLiteType;
import com.jaltenor.cdbms.QueryResultToFile;
import com.jaltenor.cdbms.types.OutputArgs;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;
import com.jaltenor.fabric.common.jdbc.delegates.StatementDelegate;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.task.FabricAbortException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

public class SessionStatementWrapper {
    /**
     * These query type labels are written to the audit log and decide which statements are skipped
     * during a sync.
     */
    public static final String QUERY_DATA_CHANGE = "QUERY_DATA_CHANGE";
    public static final String QUERY = "QUERY";
    public static final String QUERY_UNKNOWN = "QUERY_UNKNOWN";

    private SessionStatementWrapper() {
    }

    @FunctionalInterface
    interface StatementExecutor<T, E extends Throwable> {
        T execute() throws E;
    }

    public static class AuditInfo {
        /**
         * Holds the defaults: unknown type, empty query and empty parameters.
         */
        public static final AuditInfo EMPTY = new AuditInfo();

        private String queryType = QUERY_UNKNOWN;
        private String query = "";
        private Map<String, String> queryParams = Collections.emptyMap();

        AuditInfo() {
        }

        AuditInfo(String queryType, String query, Map<String, String> queryParams) {
            this.queryType = queryType;
            this.query = query;
            this.queryParams = queryParams;
        }

        /**
         * Write statements are labelled QUERY_DATA_CHANGE and all other statements QUERY.
         */
        public AuditInfo(SQLiteStatement statement, Map<String, String> queryParams) {
            this(toQueryType(statement.getType()), statement.getQuery(), queryParams);
        }

        private static String toQueryType(SQLiteType type) {
            if (type.isWrite()) {
                return QUERY_DATA_CHANGE;
            }
            return QUERY;
        }
    }

    public static class StatementDelegateWrapper extends StatementDelegate {

        private final FabricSession session;
        /**
         * Holds the driver's update count, which by the JDBC convention is -1 when the result is a
         * result set. When results are redirected, it holds the number of rows written to the file
         * instead.
         */
        private int updateCount;
        private final Supplier<AuditInfo> auditInfo;

        StatementDelegateWrapper(Statement delegate, FabricSession session, Supplier<AuditInfo> auditInfo) {
            super(delegate);
            this.session = session;
            this.auditInfo = auditInfo;
        }

        @Override
        public boolean execute(String sql) throws SQLException {
            return postExecute(() -> super.execute(sql));
        }

        @Override
        public ResultSet executeQuery(String sql) throws SQLException {
            // Goes through execute, so a result that was redirected to a file makes execute return
            // false, and this method throws.
            if (!execute(sql)) {
                throw new SQLException("Statement does not return a result set");
            }
            return getResultSet();
        }

        @Override
        public int executeUpdate(String sql) throws SQLException {
            if (execute(sql)) {
                throw new SQLException("Statement has a result set");
            }
            return getUpdateCount();
        }


        /**
         * Runs the statement, then redirects results if needed, then audits in the finally block.
         * Exceptions are mapped on the way out.
         */
        boolean postExecute(StatementExecutor<Boolean, SQLException> statement) throws SQLException {
            String msgForAudit = "";
            try {
                boolean result = statement.execute();
                // The count is captured before any redirection can overwrite it.
                updateCount = super.getUpdateCount();
                // a sync's own statements never go to the file
                if (!result || !isOutput(session) || session.currentSyncItem() != null) {
                    return result;
                }
                // The count becomes the number of rows written, and false is returned so the
                // caller sees no result set.
                updateCount = writeToFile(super.getResultSet(), session.scope().object(Options.OUTPUT.name(), OutputArgs.class));
                return false;
            } catch (Exception e) {
                // The error text is kept for the audit entry. SQLException is rethrown unchanged.
                // A FabricAbortException found in the cause chain is rethrown as itself, and
                // anything else is wrapped in a new SQLException.
                msgForAudit = Util.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
                if (e instanceof SQLException) {
                    throw e;
                }
                FabricAbortException cause = Util.unwrapCause(e, FabricAbortException.class);
                if (cause != null) {
                    msgForAudit = Util.isEmpty(cause.getMessage()) ? cause.toString() : cause.getMessage();
                    throw cause;
                }
                throw Util.wrapCause(SQLException::new, e);
            } finally {
                // Runs on both success and failure. With no error, the message is the count: an
                // update of 3 rows gives "Rows Affected: 3", and a query that was not redirected
                // gives "Rows Affected: -1".
                AuditInfo info = auditInfo.get();
                if (canAudit(session, info)) {
                    if (Util.isEmpty(msgForAudit)) {
                        msgForAudit = "Rows Affected: " + updateCount;
                    }
                    Fabric.audit(info.queryType, session.getUser().name(), session.getRemoteIP(), session.getProtocol(), session.executionId(), session.isInternal(), msgForAudit, info.query, info.queryParams);
                }
            }
        }


        @Override
        public ResultSet getResultSet() throws SQLException {
            // When output is configured, any count other than -1 makes this throw. That includes a
            // plain update, not only a redirected query.
            if (isOutput(session) && updateCount != -1) {
                throw new SQLException("this statement result was processed to a file, result set is unavailable.");
            }
            return super.getResultSet();
        }

        @Override
        public int getUpdateCount() throws SQLException {
            return updateCount;
        }

        /**
         * Output counts as configured only when OutputArgs exist in the session scope and name a
         * file.
         */
        private boolean isOutput(FabricSession session) {
            OutputArgs outputArgs = session.scope().object(Options.OUTPUT.name(), OutputArgs.class);
            return outputArgs != null && outputArgs.getFile() != null;
        }

        private int writeToFile(ResultSet resultSet, OutputArgs outputArgs) {
            return FabricSessionException.wrap(() -> {
                QueryResultToFile resToFile = new QueryResultToFile(outputArgs);
                // The writer's row count is narrowed to int.
                return (int) resToFile.writeToFile(resultSet);
            });
        }

        private boolean canAudit(FabricSession session, AuditInfo info) {
            // Internal users are never audited. During a sync, only statements of type
            // QUERY_UNKNOWN are audited.
            return !session.getUser().isInternal() && (session.currentSyncItem() == null || (!QUERY_DATA_CHANGE.equals(info.queryType) && !QUERY.equals(info.queryType)));
        }
    }

    public static class PrepareStatementDelegateWrapper extends PreparedStatementDelegate {

        /**
         * Wraps the same delegate, so the count, the redirection and the audit for prepared
         * executions all live in this one object.
         */
        private final StatementDelegateWrapper delegateWrapper;

        PrepareStatementDelegateWrapper(PreparedStatement delegate, FabricSession session, Supplier<AuditInfo> auditInfo) {
            super(delegate);
            delegateWrapper = new StatementDelegateWrapper(delegate, session, auditInfo);
        }

        @Override
        public boolean execute(String sql) throws SQLException {
            return delegateWrapper.execute(sql);
        }

        @Override
        public boolean execute() throws SQLException {
            // super::execute runs the prepared statement itself rather than a SQL string.
            return delegateWrapper.postExecute(super::execute);
        }

        @Override
        public ResultSet executeQuery() throws SQLException {
            if (!execute()) {
                throw new SQLException("Statement does not return a result set");
            }
            return getResultSet();
        }

        @Override
        public int executeUpdate() throws SQLException {
            if (execute()) {
                throw new SQLException("Statement has a result set");
            }
            return getUpdateCount();
        }

        @Override
        public ResultSet executeQuery(String sql) throws SQLException {
            return delegateWrapper.executeQuery(sql);
        }

        @Override
        public int executeUpdate(String sql) throws SQLException {
            return delegateWrapper.executeUpdate(sql);
        }

        @Override
        public ResultSet getResultSet() throws SQLException {
            return delegateWrapper.getResultSet();
        }

        @Override
        public int getUpdateCount() throws SQLException {
            return delegateWrapper.getUpdateCount();
        }

        @Override
        public void close() throws SQLException {
            // Closing goes through the inner wrapper, which shares the same delegate.
            delegateWrapper.close();
        }
    }

    /**
     * The Supplier is called only after execution, so the audit information can depend on the
     * statement once it has run.
     */
    public static Statement wrap(Statement statement, FabricSession session, Supplier<AuditInfo> auditInfo) {
        return new StatementDelegateWrapper(statement, session, auditInfo);
    }

    public static PreparedStatement wrap(PreparedStatement statement, FabricSession session, Supplier<AuditInfo> auditInfo) {
        return new PrepareStatementDelegateWrapper(statement, session, auditInfo);
    }

}
