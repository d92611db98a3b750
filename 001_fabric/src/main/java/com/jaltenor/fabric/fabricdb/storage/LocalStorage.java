/*
 * Keeps micro-DB blobs in one SQLite table, mdb, with one row per instance id holding its version,
 * schema hash and bytes. The constructor opens the connection, sets a busy timeout and, unless
 * read-only, creates the table. Every public method is synchronized on the instance, so calls
 * share the single connection one at a time. Reads go through query, which hands the result set to
 * a Reader callback; store upserts the row and returns the new version.
 */
package com.jaltenor.fabric.fabricdb.storage;

import com.jaltenor.fabric.common.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * A {@link Storage} in a local SQLite file: one row per instance holding its version, schema hash and
 * micro-DB content. Thread safe.
 */
public class LocalStorage implements Storage {
    private final Connection connection;

    public LocalStorage(File file, boolean readOnly) {
        // Read-only mode never creates anything, so the file must already exist.
        if (readOnly && !file.isFile()) {
            throw new IllegalStateException("No storage at " + file);
        }
        if (!readOnly && !file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IllegalStateException("Cannot create the storage folder " + file.getParentFile());
        }
        Properties p = new Properties();
        if (readOnly) {
            // Passes SQLite's read-only open flag to the driver.
            p.setProperty("open_mode", "1");
        }
        connection = Util.rte(() -> DriverManager.getConnection("jdbc:sqlite:" + file.getPath(), p));
        try {
            Util.rte(() -> {
                try (Statement s = connection.createStatement()) {
                    // Waits up to 30 s for a lock held by another connection before a statement
                    // fails.
                    s.execute("PRAGMA busy_timeout=30000");
                    if (!readOnly) {
                        // iid is the primary key, so each instance has at most one row; the ON
                        // CONFLICT clause in store depends on it.
                        s.execute("CREATE TABLE IF NOT EXISTS mdb (iid TEXT PRIMARY KEY, version INTEGER NOT NULL, "
                                + "schema_hash INTEGER NOT NULL, data BLOB NOT NULL)");
                    }
                }
            });
        } catch (RuntimeException | Error e) {
            // Closes the connection before rethrowing, so a failed constructor leaves nothing
            // open.
            Util.safeClose(connection);
            throw e;
        }
    }

    @Override
    public synchronized Stream<String> listInstances() {
        List<String> iids = new ArrayList<>();
        // All ids are read into a list first, so the result set is closed inside the synchronized
        // call and the returned stream does not hold the connection.
        query("SELECT iid FROM mdb ORDER BY iid", null, rs -> {
            while (rs.next()) {
                iids.add(rs.getString(1));
            }
            return null;
        });
        return iids.stream();
    }

    @Override
    public synchronized boolean erase(String iid) {
        return Util.rte(() -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM mdb WHERE iid = ?")) {
                ps.setString(1, iid);
                return ps.executeUpdate() > 0;
            }
        });
    }

    @Override
    public synchronized StoredMDB load(String iid) {
        return query("SELECT schema_hash, version, data FROM mdb WHERE iid = ?", iid,
                rs -> rs.next() ? new StoredMDB(rs.getLong(1), rs.getLong(2), new ByteArrayInputStream(rs.getBytes(3))) : null);
    }

    @Override
    public synchronized long version(String iid) {
        // A missing row gives 0, the same as the default for version().
        return query("SELECT version FROM mdb WHERE iid = ?", iid, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Override
    public synchronized long size(String iid) {
        return query("SELECT length(data) FROM mdb WHERE iid = ?", iid, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Override
    public synchronized long store(String iid, long schemaHash, byte[] content) {
        return Util.rte(() -> {
            // A new row gets the current time in ms; an existing row gets the larger of that time
            // and its old version plus one. Example: old 1000 with now 1000 gives 1001; with now
            // 5000 it gives 5000. Versions therefore always increase, even if the clock stalls or
            // goes back.
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO mdb (iid, version, schema_hash, data) VALUES (?, ?, ?, ?) "
                    + "ON CONFLICT (iid) DO UPDATE SET version = max(excluded.version, mdb.version + 1), "
                    + "schema_hash = excluded.schema_hash, data = excluded.data RETURNING version")) {
                ps.setString(1, iid);
                ps.setLong(2, System.currentTimeMillis());
                ps.setLong(3, schemaHash);
                ps.setBytes(4, content);
                try (ResultSet rs = ps.executeQuery()) {
                    // Insert-or-update with RETURNING yields exactly one row, so the result of
                    // next() is not checked.
                    rs.next();
                    return rs.getLong(1);
                }
            }
        });
    }

    @Override
    public synchronized void close() {
        Util.safeClose(connection);
    }

    private interface Reader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Binds iid as the first parameter only when it is non-null, since the listInstances query has
     * no parameter. Statement and result set are closed after the reader returns.
     */
    private <T> T query(String sql, String iid, Reader<T> reader) {
        return Util.rte(() -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                if (iid != null) {
                    ps.setString(1, iid);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return reader.read(rs);
                }
            }
        });
    }
}
