package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.cache.CacheLocationType;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.Schema;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The micro-DB engine on SQLite: each connection is an in-memory SQLite main database on which
 * the micro-DB files of the instances, kept under the engine's folder, are attached under their
 * schema's name.
 */
public class SqliteFabricDB implements IFabricDB {
    private static final Log log = Log.a(SqliteFabricDB.class);

    private final File folder;
    private final Set<SqliteFabricDBConnection> open = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public SqliteFabricDB(File folder) throws SQLException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new SQLException("Cannot create the micro-DB folder " + folder);
        }
        this.folder = folder;
        log.info("Micro-DB engine on SQLite in {}", folder);
    }

    /**
     * The folder the micro-DB files are kept in.
     */
    public File folder() {
        return folder;
    }

    @Override
    public FabricDBConnection connection() {
        if (closed) {
            throw new IllegalStateException("The micro-DB engine is closed");
        }
        Connection main = Util.rte(() -> DriverManager.getConnection("jdbc:sqlite::memory:"));
        try (Statement s = main.createStatement()) {
            s.execute("PRAGMA busy_timeout=30000");
        } catch (SQLException e) {
            Util.safeClose(main);
            throw Util.wrapCause(RuntimeException::new, e);
        }
        SqliteFabricDBConnection connection = new SqliteFabricDBConnection(main, open::remove);
        open.add(connection);
        return connection;
    }

    @Override
    public Delta setSchema(Schema schema, CacheLocationType type) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void setStorageConfig(String schemaName, String storage) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void removeSchema(String schemaName) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void drop(String schemaName) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Closes the connections still open; later connection() calls throw.
     */
    @Override
    public void close() {
        closed = true;
        open.forEach(Util::safeClose);
        open.clear();
    }
}
