/*
 * Adapts a JDBC Connection to the IoSession contract. Plain and prepared statements are wrapped in
 * JdbcStatement and run through sqlEx, which turns SQLExceptions into parsed errors using the
 * database product name. Results come back as a JdbcResultSet for queries or as an update-count
 * result otherwise. Batched rows from any statement go into the shared BatchStatements set, which
 * is executed when it reaches IO_JDBC_BATCH_SIZE or on commit, and cleared on rollback.
 * beginTransaction turns auto-commit off, and commit and rollback turn it back on.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.RefCountClosable;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.io.AbstractIoSession;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.exception.dbErrorParsers.SqlExceptionParser;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

public class IoJdbc extends AbstractIoSession {
    private static final Log log = Log.a(IoJdbc.class);
    private final Connection connection;

    /**
     * Maps each bound parameter value and its java.sql.Types code to the value passed to
     * setObject; the package-private and single-argument constructors use identity.
     */
    private final BiFunction<Object, Integer, Object> adjustType;
    private static final IoBasicSettings settings = Configurator.load(IoBasicSettings.class);
    private final BatchStatements batchStatements = new BatchStatements();
    /**
     * Both start true and are narrowed only when checkSupport reads them from DatabaseMetaData;
     * transactionSupport gates auto-commit switching, commit/rollback and the
     * batch-outside-transaction check.
     */
    private boolean batchSupport = true;
    private boolean transactionSupport = true;

    /**
     * The identifier is used as the JDBC URL for DriverManager and params become connection
     * properties.
     */
    IoJdbc(String identifier, Map<String, Object> params) throws Exception {
        this.connection = connect(identifier, params);
        this.adjustType = (v, t) -> v;
        checkSupport();
    }

    /**
     * Runs only when IO_JDBC_CHECK_TX_SUPPORT is set; a metadata failure is logged and leaves both
     * flags at their current values.
     */
    private void checkSupport() {
        if (settings.IO_JDBC_CHECK_TX_SUPPORT) {
            try {
                DatabaseMetaData md = connection.getMetaData();
                this.transactionSupport = md.supportsTransactions();
                this.batchSupport = md.supportsBatchUpdates();
                log.debug("IoJdbc.checksupport transactionSupport {} batchSupport {}", transactionSupport, batchSupport);
            } catch (Exception ex) {
                log.debug("Error while working with DatabaseMetaData", ex);
            }
        }
    }

    public IoJdbc(Connection connection) {
        this(connection, (v, t) -> v);
    }

    public IoJdbc(Connection connection, BiFunction<Object, Integer, Object> adjustType) {
        this.connection = connection;
        this.adjustType = adjustType;
        checkSupport();
    }

    public Connection connection() {
        return connection;
    }

    /**
     * Null params give an empty Properties, so the driver receives no extra settings.
     */
    protected Connection connect(String identifier, Map<String, Object> params) throws Exception {
        Properties properties = new Properties();
        if (params != null) {
            properties.putAll(params);
        }
        return DriverManager.getConnection(identifier, properties);
    }

    @Override
    public IoCommand.Statement statement() throws Exception {
        return new JdbcStatement<>(connection.createStatement());
    }

    @Override
    public IoCommand.Statement prepareStatement(String command) throws Exception {
        // Each prepared statement caches its parameter type codes in types, fetched on the first
        // bind and reused for every later execute or batch call.
        return new JdbcStatement<PreparedStatement>(connection.prepareStatement(command)) {
            private int[] types = null;

            @Override
            public void batch(Object... params) throws Exception {
                batch(() -> {
                    bind(params);
                    statement.get().addBatch();
                    return null;
                });
            }

            @Override
            public IoCommand.Result execute(Object... params) throws Exception {
                bind(params);
                boolean isResultSet = sqlEx(statement.get()::execute);
                return result(isResultSet);
            }

            // If adjusting and binding throws SQLException, the raw params are bound again through
            // JdbcUtil.bind without adjustType.
            private void bind(Object[] params) throws SQLException {
                try {
                    adjustAndBind(params);
                } catch (SQLException e) {
                    log.debug("fail to adjust and bind type.", e);
                    JdbcUtil.bind(statement.get(), params);
                }
            }

            // Any failure while reading parameter metadata fills every slot with Types.OTHER, so
            // adjustType still receives a code for each parameter.
            private int[] types(int len) {
                int[] t = new int[len];
                try {
                    ParameterMetaData pmd = statement.get().getParameterMetaData();
                    for (int i = 0; i < len; i++) {
                        t[i] = pmd.getParameterType(i + 1);
                    }
                } catch (Throwable e) {
                    log.debug("getParameterType failed", e);
                    Arrays.fill(t, Types.OTHER);
                }
                return t;
            }

            private void adjustAndBind(Object[] params) throws SQLException {
                // The type array is sized from the parameter count of the first call and kept from
                // then on.
                if (types == null) {
                    types = types(params.length);
                }
                // i is incremented before setObject, so types is read 0-based while the JDBC index
                // is 1-based: the first param reads types[0] and binds to index 1.
                int i = 0;
                PreparedStatement s = statement.get();
                for (Object p : params) {
                    int type = types[i];
                    i++;
                    s.setObject(i, adjustType.apply(p, type));
                }
            }

        };
    }

    @Override
    public void beginTransaction() throws Exception {
        if (transactionSupport) {
            connection.setAutoCommit(false);
        }
    }

    /**
     * Reports transactional when either transactions or batch updates are supported.
     */
    @Override
    public boolean isTransactional() {
        return transactionSupport || batchSupport;
    }

    /**
     * Holds the batchStatements lock. On commit each statement runs executeBatch until one fails;
     * after that the remaining statements only clearBatch. Every wrapper is passed to safeClose,
     * matching the inc done when it joined the set. The set and counter are reset in finally even
     * when an exception is rethrown, and the rethrown exception is the last SQLException caught.
     */
    private void batchDone(boolean commit) throws SQLException {
        SQLException exception = null;
        synchronized (batchStatements) {
            try {
                for (StatementWrapper<?> sw : batchStatements) {
                    try {
                        if (commit && exception == null) {
                            sw.get().executeBatch();
                        } else {
                            sw.get().clearBatch();
                        }
                    } catch (SQLException e) {
                        exception = e;
                    }
                    Util.safeClose(sw);
                }
                if (exception != null) {
                    throw exception;
                }
            } finally {
                batchStatements.clear();
            }
        }
    }

    @Override
    public void commit() throws Exception {
        // Pending batches are executed before connection.commit so they belong to the committed
        // transaction; auto-commit is switched back on afterwards, so later statements auto-commit
        // until beginTransaction is called again.
        sqlEx(() -> {
            batchDone(true);
            if (transactionSupport) {
                connection.commit();
                connection.setAutoCommit(true);
            }
            return null;
        });
    }

    @Override
    public void rollback() throws Exception {
        // Pending batches are cleared without being executed before the connection rolls back.
        sqlEx(() -> {
            batchDone(false);
            if (transactionSupport) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
            return null;
        });
    }

    @Override
    public void close() throws Exception {
        connection.close();
        super.close();
    }

    @Override
    public void abort() throws Exception {
        // Runnable::run is the Executor, so the abort work runs on the calling thread.
        connection.abort(Runnable::run);
    }

    @Override
    public IoSession.IoSessionCompartment compartment() {
        return IoSession.IoSessionCompartment.SHARED;
    }

    /**
     * The reference count lets one statement be held by its JdbcStatement and by the pending batch
     * set at once; inc is called on joining the set and safeClose is called in batchDone.
     */
    private static class StatementWrapper<T extends java.sql.Statement> extends RefCountClosable<T> {
        public StatementWrapper(T ref) {
            super(ref);
        }
    }

    /**
     * Static and shared by every session, so only the first failure to apply the configured fetch
     * size is logged.
     */
    private static final AtomicBoolean warnOnce = new AtomicBoolean(true);

    public class JdbcStatement<T extends java.sql.Statement> implements IoCommand.Statement {
        final StatementWrapper<T> statement;

        private JdbcStatement(T statement) {
            this.statement = new StatementWrapper<>(statement);
            // With IO_JDBC_SYSTEM_FETCH_SIZE set, FETCH_SIZE is applied to every new statement; a
            // failure is swallowed so construction still succeeds.
            if (settings.IO_JDBC_SYSTEM_FETCH_SIZE) {
                try {
                    statement.setFetchSize(settings.FETCH_SIZE);
                } catch (Throwable e) {
                    if (warnOnce.getAndSet(false)) {
                        log.warn(e);
                    }
                }
            }
        }

        public java.sql.Statement statement() {
            return statement.get();
        }

        @Override
        public void setFetchSize(int fetchSize) {
            Util.safeExecution(() -> {
                statement.get().setFetchSize(fetchSize);
            });
        }

        @Override
        public void batch(Object... params) throws Exception {
            // A plain statement takes exactly one parameter, the SQL text, converted with
            // String.valueOf.
            if (params.length != 1) {
                throw new IllegalArgumentException("A Statement needs a single parameter with the command syntax");
            }
            batch(() -> {
                statement.get().addBatch(String.valueOf(params[0]));
                return null;
            });
        }

        /**
         * When transactions are supported, batching needs auto-commit off, that is,
         * beginTransaction first; without transaction support it is allowed anyway. add returns
         * the number of rows added since the last flush across all statements. With
         * IO_JDBC_BATCH_SIZE 100, the 100th addBatch over any mix of statements executes them all
         * and the count starts again at zero.
         */
        protected void batch(WrapExecute<T> addBatch) throws SQLException {
            synchronized (batchStatements) {
                if (transactionSupport && connection.getAutoCommit()) {
                    throw new IllegalStateException("Cannot use batch outside transaction");
                }
                sqlEx(addBatch);
                if (batchStatements.add(this.statement) >= settings.IO_JDBC_BATCH_SIZE) {
                    sqlEx(() -> {
                        batchDone(true);
                        return null;
                    });
                }
            }
        }

        @Override
        public IoCommand.Result execute(Object... params) throws Exception {
            if (params.length != 1) {
                throw new IllegalArgumentException("A Statement needs a single parameter with the command syntax");
            }
            return sqlEx(() -> {
                boolean isResultSet = statement.get().execute(String.valueOf(params[0]));
                return result(isResultSet);
            });
        }

        IoCommand.Result result(boolean isResultSet) throws SQLException {
            // A non-query result carries getUpdateCount as its row count.
            return (isResultSet ? new JdbcResultSet(statement.get().getResultSet()) : new IoSimpleResultSet(statement.get().getUpdateCount()));
        }

        @Override
        public void close() throws Exception {
            statement.close();
        }
    }

    /**
     * The closed flag is shared with the iterator, so the cursor is closed once whether iteration
     * reaches the end or close is called.
     */
    private static class JdbcResultSet implements IoCommand.Result {
        private final ResultSet resultSet;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        JdbcResultSet(ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        @Override
        public int rowsAffected() {
            // Query results report -1 because no row count applies.
            return -1;
        }

        @Override
        public void close() throws Exception {
            if (!closed.getAndSet(true)) {
                resultSet.close();
            }
        }

        @Override
        public String[] labels() throws Exception {
            ResultSetMetaData md = resultSet.getMetaData();
            String[] cn = new String[md.getColumnCount()];
            for (int i = 0; i < cn.length; i++) {
                cn[i] = md.getColumnLabel(i + 1);
            }
            return cn;
        }

        @Override
        public Type[] types() throws Exception {
            ResultSetMetaData md = resultSet.getMetaData();
            Type[] ct = new Type[md.getColumnCount()];
            for (int i = 0; i < ct.length; i++) {
                ct[i] = JdbcUtil.javaTypeByTypeID(md.getColumnType(i + 1));
            }
            return ct;
        }

        @Override
        public Iterator<IoCommand.Row> iterator() {
            // Each call builds a new iterator over the same cursor, so rows consumed by one
            // iterator are not seen by the next.
            return Util.rte(() -> new IoJdbcResultSetIterator(resultSet, closed));
        }
    }

    @FunctionalInterface
    public interface WrapExecute<T> {
        T run() throws SQLException;
    }

    /**
     * Null metadata or any failure falls back to the superclass name.
     */
    @Override
    public String productName() {
        try {
            DatabaseMetaData md = connection.getMetaData();
            if (md != null) {
                return md.getDatabaseProductName();
            }
        } catch (Throwable e) {
            // fall back to the default product name
        }
        return super.productName();
    }

    /**
     * Only SQLException is translated, and the product name is looked up again on each failure;
     * other exceptions propagate unchanged.
     */
    private <T> T sqlEx(WrapExecute<T> execution) throws SQLException {
        try {
            return execution.run();
        } catch (SQLException e) {
            throw SqlExceptionParser.parse(e, productName());
        }
    }

    /**
     * Keeps an insertion-ordered set of distinct statements that have pending batches, plus a
     * count of every addBatch since the last clear.
     */
    private static class BatchStatements implements Iterable<StatementWrapper<?>> {
        private int activeBatchSize = 0;
        private Object lastAdded;

        private Set<StatementWrapper<?>> batchStatements;

        public int add(StatementWrapper<?> statementWrapper) {
            if (batchStatements == null) {
                batchStatements = new LinkedHashSet<>();
            }
            // The lastAdded check skips the set lookup when the same statement adds rows in a row,
            // and inc runs only on first insertion. For example, adds A, A, B, A give the set {A,
            // B}, one inc each, and a count of 4.
            if (!Util.eq(lastAdded, statementWrapper)) {
                lastAdded = statementWrapper;
                if (batchStatements.add(statementWrapper)) {
                    statementWrapper.inc();
                }
            }
            return ++activeBatchSize;
        }

        public void clear() {
            if (batchStatements != null) {
                lastAdded = null;
                activeBatchSize = 0;
                batchStatements.clear();
            }
        }

        @Override
        public Iterator<StatementWrapper<?>> iterator() {
            return batchStatements == null ? Collections.emptyIterator() : batchStatements.iterator();
        }
    }

}
