package com.jaltenor.internalDb;

import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.IoJdbc;
import com.jaltenor.fabric.common.io.basic.IoSimpleResultSet;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.internalDb.daoInterface.DaoBoundedStatement;
import com.jaltenor.internalDb.daoInterface.DaoInterface;
import com.jaltenor.internalDb.daoInterface.DaoPreparedStatement;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;
import com.jaltenor.ioSessions.InternalDbIoSession;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The system DB: the server's own keyspaces (users, roles, LU type versions, jobs, nodes, ...).
 * Each keyspace is a SQLite file in one folder, attached under the keyspace's name to every
 * session, so queries name their tables "keyspace.table". The instance is set at start, when the
 * system DB is opened; each keyspace's tables are created then from the resource
 * {@code /internalDb/<keyspace without cluster suffix>.sql}: statements
 * separated by ';', lines starting with '--' are comments.
 */
public class InternalDb {
    private static final Log log = Log.a(InternalDb.class);

    /**
     * Opening (with the ATTACHes) and closing system DB connections from several threads at once
     * can hang in SQLite's native file locking (WAL files); they take turns on this lock.
     */
    private static final Object OPEN_CLOSE = new Object();

    public static InternalDb instance;

    /** The most connections kept open for reuse. */
    private static final int MAX_IDLE = 8;

    private final File folder;
    private final Deque<Connection> idle = new ConcurrentLinkedDeque<>();
    private final DaoInterface dao = new Dao();

    public InternalDb(File folder) throws SQLException {
        this.folder = folder;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new SQLException("Cannot create the system DB folder " + folder);
        }
        for (String keyspace : keyspaces()) {
            createSchema(keyspace);
        }
    }

    static List<String> keyspaces() {
        return List.of(ClusterUtil.getCdbmsKeyspace(), ClusterUtil.getAuthKeyspace(), ClusterUtil.getBatchProcessKeyspace(),
                ClusterUtil.getAuditKeyspace(), ClusterUtil.getMigrateKeyspace());
    }

    private void createSchema(String keyspace) throws SQLException {
        String resource = "/internalDb/" + keyspace.substring(0, keyspace.length() - ClusterUtil.getKeyspaceSuffix().length()) + ".sql";
        try (InputStream in = InternalDb.class.getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            String ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file(keyspace)); Statement s = c.createStatement()) {
                s.execute("PRAGMA journal_mode=WAL");
                for (String statement : ddl.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                    if (!statement.isBlank()) {
                        s.execute(statement);
                    }
                }
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("Cannot create keyspace " + keyspace, e);
        }
    }

    private File file(String keyspace) {
        return new File(folder, keyspace + ".db");
    }

    /**
     * A JDBC connection with every keyspace attached. Statements commit as they run unless a
     * transaction is begun. Closing it closes its statements and keeps it for the next caller when
     * no transaction is open and none of its calls failed: opening one, with its ATTACHes, costs far
     * more than a statement. One given back inside a transaction is rolled back before it is
     * closed, as the close of a connection that a failed prepare left a statement on throws before
     * it ends the transaction (and its lock).
     */
    public Connection connection() throws SQLException {
        Connection pooled = idle.pollFirst();
        Connection opened = pooled != null ? pooled : open();
        List<Statement> statements = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean closed = new AtomicBoolean();
        AtomicBoolean failed = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            try {
                if (method.getName().equals("close") && method.getParameterCount() == 0) {
                    if (!closed.getAndSet(true)) {
                        statements.forEach(Util::safeClose);
                        if (failed.get() || !opened.getAutoCommit() || idle.size() >= MAX_IDLE) {
                            if (!opened.getAutoCommit()) {
                                Util.safeExecution((Util.WrapProcedure) opened::rollback);
                            }
                            synchronized (OPEN_CLOSE) {
                                Util.safeClose(opened);
                            }
                        } else {
                            idle.addFirst(opened);
                        }
                    }
                    return null;
                }
                if (method.getName().equals("isClosed")) {
                    return closed.get();
                }
                Object result = method.invoke(opened, args);
                if (result instanceof Statement statement) {
                    statements.removeIf(st -> Util.rte(st::isClosed));
                    statements.add(statement);
                }
                return result;
            } catch (InvocationTargetException e) {
                failed.set(true);
                throw e.getCause();
            }
        });
    }

    private Connection open() throws SQLException {
        synchronized (OPEN_CLOSE) {
            Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "system.db"));
            try (Statement s = c.createStatement()) {
                s.execute("PRAGMA busy_timeout=30000");
                for (String keyspace : keyspaces()) {
                    JdbcUtil.execute(c, "ATTACH DATABASE ? AS " + keyspace, file(keyspace).getPath());
                }
            } catch (SQLException e) {
                Util.safeClose(c);
                throw e;
            }
            return c;
        }
    }

    /**
     * A new session on the system DB; it is also an IoTransaction.
     */
    public IoSession getIoSession() {
        return new IoJdbc(Util.rte(this::connection));
    }

    public InternalDbIoSession getInternalDbIoSession() {
        return new InternalDbIoSession(getIoSession());
    }

    /**
     * The statement-level access used by the DAOs and the CQL command.
     */
    public DaoInterface daoInterfaceImpl() {
        return dao;
    }

    /**
     * Runs one statement with its parameters on a session of its own. The rows are read before the
     * session closes, so the result needs no closing.
     */
    public InternalDbResult execute(String query, List<?> params) {
        if (Configurator.load(InternalDbConfig.class).LOG_QUERIES) {
            log.info("system DB: {} {}", query, params);
        }
        try (IoSession session = getIoSession(); IoCommand.Statement statement = session.prepareStatement(query);
             IoCommand.Result result = statement.execute(params.toArray())) {
            if (result.rowsAffected() >= 0) {
                return new InternalDbResult(new IoSimpleResultSet(result.rowsAffected()));
            }
            String[] labels = result.labels();
            Type[] types = result.types();
            List<Object[]> rows = new ArrayList<>();
            for (IoCommand.Row row : result) {
                rows.add(row.values().toArray());
            }
            return new InternalDbResult(new IoSimpleResultSet(labels, types, rows));
        } catch (Exception e) {
            throw Util.wrapCause(RuntimeException::new, e);
        }
    }

    /**
     * A statement prepared on the system DB: its text, run when executed.
     */
    public record Prepared(String query) implements DaoPreparedStatement<DaoBoundedStatement> {
    }

    private class Dao implements DaoInterface {
        @Override
        public DaoPreparedStatement<DaoBoundedStatement> prepare(String query) {
            return new Prepared(query);
        }

        @Override
        public InternalDbResult executePrepared(DaoPreparedStatement<?> statement) {
            return execute(((Prepared) statement).query(), List.of());
        }
    }
}
