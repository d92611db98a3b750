/*
 * Implements a JDBC Statement over a FabricSession that sends each SQL string down one of three
 * paths. execute parses the text with the SQLite grammar. Text the parser cannot handle or does
 * not support runs as a Fabric command looked up in FabricCommands; supported SQL goes through a
 * permission check and optional schema attaching, then runs on the session's transaction or
 * connection. When the AUTO_MDB_SCOPE option is on and the SQL wraps a Fabric command, the
 * command's result is copied into a throwaway in-memory SQLite table and the original query runs
 * against it. Every execute first calls closePrevious, so resultSet, updateCount, stmt and
 * readFromMem hold state from the latest call only, while auditInfo records what ran.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.FabricSQLiteParser;
import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.cdbms.exceptions.UnauthorizedException;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.jdbc.delegates.ResultSetDelegate;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.ParserPreparedStatement;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.command.core.FabricCommand;
import com.jaltenor.fabric.session.command.core.FabricCommands;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.parser.StatementParser;
import com.jaltenor.fabric.session.security.PermissionVerifier;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sqlite.SQLiteConnection;

/**
 * Only the execute family, max rows, getConnection, isClosed and close carry real behaviour. Most
 * other Statement methods throw SQLFeatureNotSupportedException, while setFetchSize and
 * setQueryTimeout silently ignore their argument.
 */
public class FabricStatement implements Statement {
    static final String NOT_SUPPORTED = "this operation is not supported.";

    private static final String COMMAND_NOT_FOUND = "fabric command was not found for statement %s";
    public static final String NOT_ALLOWED_ERROR = "You are not allowed to perform this action";
    /**
     * Name of the in-memory table that holds copied Fabric command results in the auto_mdb schema;
     * execute also sends SQL whose target table has this name straight to the command, with no
     * copy.
     */
    public static final String AUTO_MDB_TABLE_NAME = "k2_fabric_command_sql";

    protected final FabricSession session;
    /**
     * Result of the last execute, either wrapped by the session's result set manager or a Result
     * that reports this statement; it may be absent when the last call produced an update count.
     */
    ResultSet resultSet;
    /**
     * -1 when the last execute produced a result set, otherwise the count from the transaction,
     * the Fabric result or the JDBC statement.
     */
    int updateCount;
    private volatile boolean closed;
    /**
     * Underlying JDBC statement of the last read on the SQLite or in-memory path; null after
     * writes and Fabric commands. Kept so closePrevious and close can release it.
     */
    private Statement stmt;
    /**
     * 0 means no limit, as in JDBC; applied to each underlying statement just before it runs.
     */
    private int maxRows = 0;
    private SessionStatementWrapper.AuditInfo auditInfo;
    /**
     * True when stmt belongs to a private in-memory SQLite connection opened by executeAutoMdbMem,
     * so that connection must be closed along with the statement.
     */
    private boolean readFromMem;
    /**
     * Schema names chosen for attaching by the last sqliteEngine call; close detaches them when
     * AUTO_MDB_SCOPE is on.
     */
    private Set<String> autoSyncAttachedSchemes;

    public FabricStatement(final FabricSession session) {
        this.session = session;
        this.auditInfo = SessionStatementWrapper.AuditInfo.EMPTY;
        this.autoSyncAttachedSchemes = new HashSet<>();
    }

    /**
     * Static entry to the SQLite grammar; callers here treat a null result as text that is not
     * plain SQLite.
     */
    public static SQLiteStatement parseSQLite(final String sql, final boolean deepParse, final boolean isSuperUser) {
        return FabricSQLiteParser.parse(sql, deepParse, isSuperUser);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // Releases the prior result set, statement and any in-memory connection before the fields
        // are overwritten.
        closePrevious();
        boolean isSuperUser = session.isSuperUser();
        SQLiteStatement sqlStmt = parseSQLite(sql, session.forceDeepParse(isSuperUser), isSuperUser);
        // Runs before any routing, so the check happens whichever path the SQL later takes.
        session.validateSecurityProfilesViewsAccess(sqlStmt, isSuperUser);
        // Keeps the caller's text, because sql is replaced below by the embedded Fabric command
        // while the in-memory read needs the original query.
        String origSql = sql;
        // Unparsable or unsupported SQL is handed to the Fabric command parser, which decides
        // whether it is valid.
        if (sqlStmt == null || !sqlStmt.getType().isSupported()) {
            return executeFabricCmd(sql);
        }
        boolean autoMdbScope = session.scope().bool(Options.AUTO_MDB_SCOPE.name());
        if (autoMdbScope && sqlStmt.isFabricCmdSql()) {
            sql = sqlStmt.getFabricCmd();
            com.jaltenor.fabric.parser.statement.Statement fabricStmt = parseFabric(sql);
            // A query that targets the auto-MDB table name itself runs the command directly and
            // returns its own result, with no in-memory copy.
            if (sqlStmt.getTable().equals(AUTO_MDB_TABLE_NAME)) {
                return executeFabricCmd(sql);
            } else {
                return executeAutoMdbMem(origSql, fabricStmt);
            }
        }
        // Plain SQLite path; autoMdbScope tells sqliteEngine how to pick the schemas to attach.
        return sqliteEngine(sqlStmt, autoMdbScope);
    }

    /**
     * Runs the Fabric command, builds a CREATE TABLE from the result metadata, loads all rows with
     * one INSERT into a fresh in-memory database, then runs the original SQL against that table.
     * The command's result and result set close here once copied, but the in-memory connection
     * stays open and belongs to this statement until closePrevious or close.
     */
    private Boolean executeAutoMdbMem(String origSql, com.jaltenor.fabric.parser.statement.Statement fabricStmt) throws SQLException {
        return JdbcUtil.sqlException(() -> {
            FabricCommand command = command(fabricStmt.commandDefinition());
            StatementParams<CommandDefinition> sp = command.bind(fabricStmt);
            try (FabricResult result = command.execute(this.session, sp)) {
                try (ResultSet autoMdbResultSet = result.toResultSet()) {
                    ResultSetMetaData rsmd = autoMdbResultSet.getMetaData();
                    int columnCount = rsmd.getColumnCount();
                    StringBuilder sb = new StringBuilder(1024);
                    final boolean hasColumns = columnCount > 0;
                    if (hasColumns) {
                        sb.append("Create table auto_mdb.").append(AUTO_MDB_TABLE_NAME).append("( ");
                    }

                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= columnCount; i++) {
                        if (i > 1) sb.append(", ");
                        // Labels are double-quoted so names with spaces or keywords are valid
                        // identifiers; the same quoted names are reused for the INSERT column
                        // list.
                        String columnName = "\"" + rsmd.getColumnLabel(i) + "\"";
                        columns.add(columnName);

                        String columnType = rsmd.getColumnTypeName(i);
                        sb.append(columnName).append(" ").append(columnType);

                        // A non-zero precision becomes a size suffix, e.g. a VARCHAR column
                        // labelled name with precision 20 yields "name" VARCHAR( 20 ).
                        int precision = rsmd.getPrecision(i);
                        if (precision != 0) sb.append("( ").append(precision).append(" )");
                    }
                    sb.append(" )");

                    // The connection comes back with the table already created; writeToMemTable
                    // closes it if the insert fails.
                    SQLiteConnection conn = attachAutoMdbMem(sb.toString());
                    writeToMemTable(conn, insertQuery(autoMdbResultSet, columnCount, columns));
                    return readFromMem(conn, origSql);
                }
            }
        });

    }

    /**
     * Builds one multi-row INSERT as literal SQL text, reading the result set to its end. Values
     * render by type: null becomes NULL, a Number its toString unquoted, a String quoted with
     * inner single quotes doubled, anything else its toString in quotes. E.g. the row (7,
     * "O'Neil", null) becomes (7,'O''Neil',NULL). Returns null when there are no rows.
     */
    private String insertQuery(ResultSet autoMdbResultSet, int columnCount, List<String> columns) throws SQLException {
        StringBuilder insert = new StringBuilder().append("INSERT INTO auto_mdb.")
                .append(AUTO_MDB_TABLE_NAME).append(" ")
                .append(columns.stream().collect(Collectors.joining(",", "(", ")")))
                .append(" VALUES ");
        List<String> toInsert = new ArrayList<>();
        boolean empty = true;
        while (autoMdbResultSet.next()) {
            empty = false;
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                Object obj = autoMdbResultSet.getObject(i);
                row.add(obj);
            }
            toInsert.add(row.stream().map(it -> {
                if (it == null) {
                    return "NULL";
                }
                if (it instanceof Number) {
                    return it.toString();
                }
                if (it instanceof String) {
                    return "'" + ((String) it).replace("'", "''") + "'";
                }
                return "'" + it + "'";
            }).collect(Collectors.joining(",", "(", ")")));
        }
        if (empty) {
            return null;
        }
        // Rows are comma-joined after VALUES, e.g. two rows give VALUES (1,'a'),(2,'b').
        insert.append(String.join(",", toInsert));
        return insert.toString();
    }

    /**
     * Opens a separate SQLite connection, attaches an in-memory database as auto_mdb and creates
     * the table there; the session's own connection is not touched. On any failure the connection
     * is closed and the exception rethrown, so only a successful return hands ownership to the
     * caller.
     */
    private SQLiteConnection attachAutoMdbMem(String createTbl) throws SQLException {
        SQLiteConnection conn = (SQLiteConnection) DriverManager.getConnection("jdbc:sqlite:");
        try {
            try (Statement cStmt = conn.createStatement()) {
                cStmt.execute("ATTACH DATABASE ':memory:' AS auto_mdb;");
                cStmt.execute(createTbl);
            }
        } catch (Exception e) {
            Util.safeClose(conn);
            throw e;
        }
        return conn;

    }

    /**
     * A null or empty insert (no rows) is skipped, leaving the table empty. On failure conn is
     * closed here because the caller has not stored it yet.
     */
    private void writeToMemTable(SQLiteConnection conn, String insert) throws SQLException {
        try {
            if (!Util.isEmpty(insert)) {
                try (Statement cStmt = conn.createStatement()) {
                    cStmt.execute(insert);
                }
            }
        } catch (Exception e) {
            Util.safeClose(conn);
            throw e;
        }
    }

    private boolean readFromMem(SQLiteConnection conn, String select) throws SQLException {
        // Point the FROM clause at the in-memory table, dropping everything up to the first ')'
        Matcher fromMatcher = Pattern.compile("(?i)\\bFROM\\b").matcher(select);
        // Adding 4 steps past the keyword FROM. Example: SELECT a FROM cmd(x) WHERE a>1 keeps
        // SELECT a FROM, appends the in-memory table name, then the tail after the first ')',
        // giving SELECT a FROM auto_mdb.k2_fabric_command_sql WHERE a>1.
        int fromIndex = (fromMatcher.find() ? fromMatcher.start() : -1) + 4;
        String newSql = select.substring(0, fromIndex) + " auto_mdb." + AUTO_MDB_TABLE_NAME;
        String tail = select.substring(fromIndex);
        newSql += tail.substring(tail.indexOf(")") + 1);
        newSql = newSql.replaceAll("\\n", " ");
        final boolean hasResultSet;
        this.session.refresh();
        this.stmt = conn.createStatement();
        // Set before execute so that closePrevious later closes this private connection even if
        // the query below throws.
        this.readFromMem = true;
        stmt.setMaxRows(maxRows);
        hasResultSet = this.stmt.execute(newSql);
        if (hasResultSet) {
            // Wrapped the same way as in forward, honouring the BUFFER_RESULT_SET option.
            this.resultSet =
                    session.resultSetManager().wrap(this.stmt.getResultSet(), session.scope().bool(Options.BUFFER_RESULT_SET.name()));
            this.updateCount = -1;
        } else {
            this.updateCount = this.stmt.getUpdateCount();
        }

        return hasResultSet;
    }

    /**
     * Must run before each new execute. It closes the result set if still open and the previous
     * statement, plus, after an in-memory read, the connection that statement came from, since
     * nothing else holds it.
     */
    void closePrevious() throws SQLException {
        if (this.resultSet != null && !this.resultSet.isClosed()) {
            this.resultSet.close();
        }
        if (this.stmt != null) {
            // Taken before close because JDBC lets getConnection throw on a closed statement.
            Connection prevConn = this.stmt.getConnection();
            this.stmt.close();
            if (this.readFromMem) {
                Util.safeClose(prevConn);
            }
        }
        // Reset so that an execute that sets no stmt, such as a write or Fabric command, leaves no
        // stale references.
        this.resultSet = null;
        this.stmt = null;
        this.readFromMem = false;
    }

    /**
     * Parses the text as Fabric syntax, resolves the registered command and runs it; command
     * throws SQLException when none is registered.
     */
    private boolean executeFabricCmd(String sql) throws SQLException {
        com.jaltenor.fabric.parser.statement.Statement fabricStmt = parseFabric(sql);
        FabricCommand command = command(fabricStmt.commandDefinition());
        return doExecute(command, fabricStmt);
    }

    /**
     * Steps run in order: permission check, choice of schemas to attach, audit info, attaching
     * with this session set as current, then forward. With autoMdbScope the schemas come from
     * FabricTransaction.autoMdbScope, otherwise under EMPTY_SCHEMA from unAttachedSelectSchemas;
     * with both options off nothing is attached. An unauthorized user gets UnauthorizedException
     * before anything runs.
     */
    private boolean sqliteEngine(SQLiteStatement sqlStmt, boolean autoMdbScope) throws SQLException {
        if (!PermissionVerifier.verifyUserPermissions(this.session, sqlStmt.getType().requiredPermissions())) {
            throw new UnauthorizedException(NOT_ALLOWED_ERROR);
        }
        boolean emptySchema = session.scope().bool(Options.EMPTY_SCHEMA.name());

        Map<String, FabricTransaction.AutoSyncItem> toAttach = new HashMap<>();
        if (autoMdbScope) {
            toAttach = FabricTransaction.autoMdbScope(sqlStmt);
        } else if (emptySchema) {
            toAttach = FabricTransaction.unAttachedSelectSchemas(session, sqlStmt);
        }
        this.auditInfo = new SessionStatementWrapper.AuditInfo(sqlStmt, Collections.emptyMap());
        this.autoSyncAttachedSchemes = toAttach.keySet();
        // The current session is cleared in the finally block only when this call reported setting
        // it.
        boolean added = Session.setCurrent(session);
        session.collectOnDemandTables(sqlStmt);
        try {
            if (autoMdbScope || emptySchema) {
                // The last argument is true for every item under EMPTY_SCHEMA, otherwise only for
                // default-schema items.
                toAttach.values().forEach(syncItem -> FabricTransaction.autoMdbAttach(session, syncItem.getSchema(), syncItem.getValue(), emptySchema || syncItem.isDefaultSchema()));
            }
        } finally {
            if (added) {
                Session.cleanCurrent();
            }
        }
        return forward(sqlStmt);
    }

    /**
     * Prepared-statement results also keep the raw text through setQuery.
     */
    public static com.jaltenor.fabric.parser.statement.Statement parseFabric(final String fql) {
        com.jaltenor.fabric.parser.statement.Statement s = StatementParser.parse(fql);

        if (s instanceof ParserPreparedStatement) {
            ((ParserPreparedStatement) s).setQuery(fql);
        }
        return s;
    }

    /**
     * Binds params to the statement, records audit info from the command's simple class name, the
     * bound query and the first masked-parameter map (an empty map when there is none), then
     * executes and stores the outcome through convert.
     */
    boolean doExecute(final FabricCommand command, final com.jaltenor.fabric.parser.statement.Statement statement, Object... params) throws SQLException {
        return JdbcUtil.sqlException(() -> {
            StatementParams<CommandDefinition> sp = command.bind(statement, params);
            this.auditInfo = new SessionStatementWrapper.AuditInfo(command.getClass().getSimpleName(),
                    sp.query(), !sp.maskedParams().isEmpty() ? sp.maskedParams().get(0) : Collections.emptyMap());
            return convert(command.execute(this.session, sp));
        });
    }

    /**
     * A null result set means an update-style command: updateCount comes from the result and false
     * is returned. Otherwise the set is wrapped in Result and updateCount becomes -1.
     */
    private boolean convert(final FabricResult result) {
        ResultSet r = result.toResultSet();
        if (r == null) {
            updateCount = result.updateCount();
            return false;
        }

        resultSet = new Result(r, this);
        updateCount = -1;

        return true;
    }

    /**
     * Delegating result set whose only change is that getStatement returns the owning
     * FabricStatement.
     */
    private class Result extends ResultSetDelegate {
        private Statement statement;

        protected Result(ResultSet delegate, Statement statement) {
            super(delegate);
            this.statement = statement;
        }

        @Override
        public Statement getStatement() {
            return statement;
        }
    }

    /**
     * Writes go through the session transaction and return its count with no JDBC statement or
     * result set. Reads run on the session connection after securityProfileRewrite, so the
     * executed SQL may differ from the parsed text. The duration reaches Stats.simpleLUIQueries
     * only for reads, since writes return early.
     */
    private boolean forward(final SQLiteStatement parserStmt) throws SQLException {
        Stats.Duration queryDuration = Stats.start();
        if (parserStmt.getType().isWrite()) {
            updateCount = this.session.transaction().execute(parserStmt);
            return false;
        }
        boolean hasResultSet;
        this.session.refresh();
        this.stmt = this.session.connection().createStatement();
        stmt.setMaxRows(maxRows);

        hasResultSet = this.stmt.execute(this.session.transaction().securityProfileRewrite(parserStmt));
        if (hasResultSet) {
            this.resultSet =
                    session.resultSetManager().wrap(this.stmt.getResultSet(), session.scope().bool(Options.BUFFER_RESULT_SET.name()));
            this.updateCount = -1;
        } else {
            this.updateCount = this.stmt.getUpdateCount();
        }

        queryDuration.done(Stats.simpleLUIQueries);
        return hasResultSet;
    }

    /**
     * A null lookup becomes an SQLException naming the definition class.
     */
    FabricCommand command(final Class<? extends CommandDefinition> commandDefinition) throws SQLException {
        FabricCommand command = FabricCommands.get(commandDefinition);
        if (command == null) {
            throw new SQLException(String.format(COMMAND_NOT_FOUND, commandDefinition.getSimpleName()));
        }

        return command;
    }

    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
        // The statement has already run in full when this throws, so a write sent here is applied
        // before the error.
        if (!execute(sql)) {
            throw new SQLException("Statement does not return a result set");
        }

        return resultSet;
    }

    @Override
    public int executeUpdate(final String sql) throws SQLException {
        // Likewise, a query sent here runs and leaves its result set open before this exception.
        if (execute(sql)) {
            throw new SQLException("Statement has a result set");
        }
        return getUpdateCount();
    }

    @Override
    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public int getUpdateCount() {
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    /**
     * Accepted and ignored rather than rejected.
     */
    @Override
    public void setFetchSize(final int rows) {
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int getResultSetType() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void addBatch(final String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public Connection getConnection() {
        // The session serves as this statement's JDBC connection.
        return session;
    }

    @Override
    public boolean getMoreResults(final int current) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int executeUpdate(final String sql, final int[] columnIndexes)
            throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setPoolable(final boolean poolable) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void close() throws SQLException {
        this.closed = true;
        try {
            if (this.resultSet != null && !this.resultSet.isClosed()) {
                this.resultSet.close();
            }
            if (this.stmt != null) {
                this.stmt.close();
            }
            // Each recorded schema is detached only if it is still in session.attached(), and only
            // while AUTO_MDB_SCOPE is on at close time.
            if (session.scope().bool(Options.AUTO_MDB_SCOPE.name())) {
                autoSyncAttachedSchemes.forEach(schema -> {
                    if (session.attached().containsKey(schema)) {
                        session.detach(schema);
                    }
                });
                if (this.readFromMem) {
                    if (this.stmt != null) {
                        Util.safeClose(this.stmt.getConnection());
                    }
                }
            }
        } catch (Exception e) {
            throw new SQLException("failed to close result.", e);
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setMaxFieldSize(final int max) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int getMaxRows() throws SQLException {
        return maxRows;
    }

    @Override
    public void setMaxRows(final int max) throws SQLException {
        // Takes effect on the next execute; a running result set is not affected.
        maxRows = max;
    }

    @Override
    public void setEscapeProcessing(final boolean enable) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public int getQueryTimeout() {
        // Always 0; setQueryTimeout below ignores its argument.
        return 0;
    }

    @Override
    public void setQueryTimeout(final int seconds) {
    }

    @Override
    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setCursorName(final String name) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    /**
     * EMPTY until the first sqliteEngine or doExecute call; executeAutoMdbMem does not update it.
     */
    public SessionStatementWrapper.AuditInfo getAuditInfo() {
        return this.auditInfo;
    }
}
