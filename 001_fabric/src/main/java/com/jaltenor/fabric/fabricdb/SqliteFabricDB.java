package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.cache.CacheLocationType;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.storage.MdbPerfData;
import com.jaltenor.fabric.fabricdb.storage.Storage;
import com.jaltenor.fabric.fabricdb.storage.StorageUtil;
import com.jaltenor.fabric.fabricdb.storage.StoredMDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The micro-DB engine on SQLite: each connection is an in-memory SQLite main database on which
 * the micro-DB files of the instances, kept under the engine's folder, are attached under their
 * schema's name. Under the folder: {@code schema/<lu>.db} holds the deployed schema of each LU (empty
 * tables, copied for a new instance), {@code common/<schema>.db} the data of each common schema,
 * {@code cache/<lu>/} the local copies of instances (cleared at start) and {@code storage/} the stored
 * instances with their versions (see {@link StorageUtil}).
 */
public class SqliteFabricDB implements IFabricDB {
    private static final Log log = Log.a(SqliteFabricDB.class);

    private final File folder;
    private final long lockTimeoutMs;
    private final Set<SqliteFabricDBConnection> open = ConcurrentHashMap.newKeySet();
    private final Map<String, Deployed> schemas = new ConcurrentHashMap<>();
    private final Map<String, String> storageNames = new ConcurrentHashMap<>();
    private final Map<String, Storage> storages = new ConcurrentHashMap<>();
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private final Map<String, Object> keyLocks = new ConcurrentHashMap<>();
    private final Map<String, SqliteFabricDBConnection> locks = new HashMap<>();
    private final AtomicLong generation = new AtomicLong();
    final AtomicLong attaches = new AtomicLong();
    final AtomicLong loads = new AtomicLong();
    final AtomicLong saves = new AtomicLong();
    final AtomicLong evictions = new AtomicLong();
    final AtomicLong lockWaits = new AtomicLong();
    private volatile boolean closed;

    /**
     * A deployed schema and the hash of its definition.
     */
    record Deployed(Schema schema, long hash) {
    }

    /**
     * A local copy of an instance: its file, the stored version it holds (0 for one never stored), the hash of
     * the schema its tables have, and how many connections have it attached.
     */
    static final class CacheEntry {
        final String lu;
        final String iid;
        final File file;
        volatile long version;
        volatile long schemaHash;
        int users;
        boolean evicted;

        CacheEntry(String lu, String iid, File file, long version, long schemaHash) {
            this.lu = lu;
            this.iid = iid;
            this.file = file;
            this.version = version;
            this.schemaHash = schemaHash;
        }
    }

    public SqliteFabricDB(File folder) throws SQLException {
        this(folder, FabricDBConfig.DEFAULT().MDB_LOCK_TIMEOUT_MS);
    }

    /**
     * The engine in {@code folder}; taking a write lock held by another connection waits up to
     * {@code lockTimeoutMs}.
     */
    public SqliteFabricDB(File folder, long lockTimeoutMs) throws SQLException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new SQLException("Cannot create the micro-DB folder " + folder);
        }
        this.folder = folder;
        this.lockTimeoutMs = lockTimeoutMs;
        deleteTree(new File(folder, "cache"));
        StorageUtil.root(folder);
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
        Connection main = sqlite();
        SqliteFabricDBConnection connection = new SqliteFabricDBConnection(this, main);
        open.add(connection);
        return connection;
    }

    /**
     * Creates or upgrades the schema's tables in its file (the LU's empty template, or a common schema's data)
     * and returns what changed against the schema deployed before; attached instances get the change when
     * next attached or refreshed. The cache location type has the one value Default (a local copy per node).
     */
    @Override
    public synchronized Delta setSchema(Schema schema, CacheLocationType type) {
        File file = schemaFile(schema.name, schema.isCommon);
        mkdirs(file.getParentFile());
        Delta delta;
        try (Connection c = sqlite()) {
            attachFile(c, file, schema.name);
            delta = Delta.upgrade(schema, c, true);
        } catch (SQLException e) {
            throw Util.wrapCause(RuntimeException::new, e);
        }
        schemas.put(key(schema.name), new Deployed(schema, Delta.hash(schema)));
        log.info("Schema {} set: {}", schema.name, delta);
        return delta;
    }

    /**
     * The storage (by name, see {@link StorageUtil}) the instances of the schema are stored in.
     */
    @Override
    public void setStorageConfig(String schemaName, String storage) {
        String name = Util.isEmpty(storage) ? StorageUtil.DEFAULT : storage.trim();
        if (!name.equals(storageNames.put(key(schemaName), name))) {
            Util.safeClose(storages.remove(key(schemaName)));
        }
    }

    /**
     * Forgets the schema; its files stay, so setting it again compares with it.
     */
    @Override
    public void removeSchema(String schemaName) {
        schemas.remove(key(schemaName));
        Util.safeClose(storages.remove(key(schemaName)));
    }

    /**
     * Forgets the schema and deletes its files: template or common data, local copies and stored instances.
     */
    @Override
    public synchronized void drop(String schemaName) {
        String name = storageNames.getOrDefault(key(schemaName), StorageUtil.DEFAULT);
        removeSchema(schemaName);
        cache.values().removeIf(e -> e.lu.equalsIgnoreCase(schemaName));
        deleteTree(new File(new File(folder, "cache"), StorageUtil.fileName(key(schemaName))));
        deleteTree(schemaFile(schemaName, false));
        deleteTree(schemaFile(schemaName, true));
        if (!name.equalsIgnoreCase("none")) {
            deleteTree(StorageUtil.file(key(schemaName), name));
        }
        storageNames.remove(key(schemaName));
    }

    /**
     * Closes the connections still open; later connection() calls throw.
     */
    @Override
    public void close() {
        closed = true;
        List.copyOf(open).forEach(Util::safeClose);
        open.clear();
        storages.values().forEach(Util::safeClose);
        storages.clear();
    }

    // ---- used by the connections ----

    /**
     * The deployed schema; throws if the schema is not deployed.
     */
    Deployed deployed(String lu) {
        Deployed d = schemas.get(key(lu));
        if (d == null) {
            throw new IllegalArgumentException("Schema " + lu + " is not deployed");
        }
        return d;
    }

    /**
     * The deployed schemas.
     */
    Collection<Schema> schemas() {
        return schemas.values().stream().map(Deployed::schema).toList();
    }

    /**
     * The deployed common schemas.
     */
    List<Deployed> commons() {
        return schemas.values().stream().filter(d -> d.schema().isCommon).toList();
    }

    File schemaFile(String schema, boolean common) {
        return new File(new File(folder, common ? "common" : "schema"), StorageUtil.fileName(key(schema)) + ".db");
    }

    /**
     * The instance id an instance is kept under; each instance is kept on its own here.
     */
    protected String instanceKey(String iid) {
        return iid;
    }

    Storage storage(String lu) {
        return storages.computeIfAbsent(key(lu), k -> StorageUtil.createStorage(k, storageNames.get(k)));
    }

    /**
     * The local copy of an instance that {@code mode} asks for, with one more user: LATEST takes the cached copy
     * only if it holds the stored version and otherwise loads the stored one (a new empty copy if none is
     * stored); TRY_LATEST does the same but keeps the cached copy if the storage cannot be read; ANY takes the
     * cached copy, else the stored one, else a new one; CACHED_OR_NEW takes the cached copy or a new one
     * without reading the storage.
     */
    CacheEntry acquire(String lu, String iid, MdbCache.Mode mode) {
        Deployed d = deployed(lu);
        String id = instanceKey(iid);
        String key = key(lu) + "\u0000" + id;
        synchronized (keyLocks.computeIfAbsent(key, k -> new Object())) {
            CacheEntry e = cache.get(key);
            switch (mode) {
                case CACHED_OR_NEW -> e = e != null ? e : fresh(key, d, lu, id, null);
                case ANY -> e = e != null ? e : fresh(key, d, lu, id, storage(lu).load(id));
                case LATEST -> e = latest(key, d, lu, id, e);
                case TRY_LATEST -> {
                    try {
                        e = latest(key, d, lu, id, e);
                    } catch (RuntimeException ex) {
                        if (e == null) {
                            throw ex;
                        }
                        log.warn("Cannot read the stored {}.{}, using the cached copy", lu, iid, ex);
                    }
                }
            }
            synchronized (e) {
                e.users++;
            }
            return e;
        }
    }

    private CacheEntry latest(String key, Deployed d, String lu, String id, CacheEntry e) {
        long stored = storage(lu).version(id);
        if (e != null && e.version == stored) {
            return e;
        }
        return fresh(key, d, lu, id, stored == 0 ? null : storage(lu).load(id));
    }

    /**
     * A new local copy from the stored instance, or from the schema's template when none; it replaces the
     * cached one.
     */
    private CacheEntry fresh(String key, Deployed d, String lu, String id, StoredMDB stored) {
        File dir = new File(new File(folder, "cache"), StorageUtil.fileName(key(lu)));
        mkdirs(dir);
        File file = new File(dir, StorageUtil.fileName(id) + "." + generation.incrementAndGet() + ".db");
        CacheEntry e;
        try {
            if (stored != null) {
                try (InputStream in = stored.buffer()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                loads.incrementAndGet();
                e = new CacheEntry(lu, id, file, stored.version(), stored.schemaHash());
            } else {
                synchronized (this) {
                    Files.copy(schemaFile(lu, false).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                e = new CacheEntry(lu, id, file, 0, d.hash());
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot write the local copy of " + lu + "." + id, ex);
        }
        CacheEntry old = cache.put(key, e);
        if (old != null) {
            dropEntry(old);
        }
        return e;
    }

    /**
     * One user less; the file of an evicted copy goes with its last user.
     */
    void release(CacheEntry e) {
        synchronized (e) {
            e.users--;
            if (e.evicted && e.users <= 0) {
                deleteTree(e.file);
            }
        }
    }

    /**
     * Takes the copy out of the cache; its file goes when no connection has it attached.
     */
    void evict(CacheEntry e) {
        String key = key(e.lu) + "\u0000" + e.iid;
        synchronized (keyLocks.computeIfAbsent(key, k -> new Object())) {
            cache.remove(key, e);
            dropEntry(e);
        }
        evictions.incrementAndGet();
    }

    /**
     * Takes the cached copy of the instance out of the cache.
     */
    void evict(String lu, String iid) {
        CacheEntry e = cache.get(key(lu) + "\u0000" + instanceKey(iid));
        if (e != null) {
            evict(e);
        }
    }

    private void dropEntry(CacheEntry e) {
        synchronized (e) {
            e.evicted = true;
            if (e.users <= 0) {
                deleteTree(e.file);
            }
        }
    }

    /**
     * Takes the write lock of the instance for the connection, waiting up to the lock timeout; true if it
     * holds it.
     */
    boolean lock(String lu, String iid, SqliteFabricDBConnection owner) {
        String key = key(lu) + "\u0000" + instanceKey(iid);
        long deadline = System.currentTimeMillis() + lockTimeoutMs;
        synchronized (locks) {
            SqliteFabricDBConnection holder = locks.get(key);
            if (holder != null && holder != owner) {
                lockWaits.incrementAndGet();
            }
            while ((holder = locks.get(key)) != null && holder != owner) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                Util.rte(() -> locks.wait(left));
            }
            locks.put(key, owner);
            return true;
        }
    }

    void unlock(String lu, String iid, SqliteFabricDBConnection owner) {
        synchronized (locks) {
            if (locks.remove(key(lu) + "\u0000" + instanceKey(iid), owner)) {
                locks.notifyAll();
            }
        }
    }

    void closed(SqliteFabricDBConnection connection) {
        open.remove(connection);
    }

    MdbPerfData perf() {
        MdbPerfData p = new MdbPerfData();
        p.openConnections = open.size();
        p.cachedInstances = cache.size();
        p.cachedBytes = cache.values().stream().mapToLong(e -> e.file.length()).sum();
        p.attaches = attaches.get();
        p.loads = loads.get();
        p.saves = saves.get();
        p.evictions = evictions.get();
        p.lockWaits = lockWaits.get();
        return p;
    }

    /**
     * A new in-memory SQLite connection.
     */
    static Connection sqlite() {
        Connection main = Util.rte(() -> DriverManager.getConnection("jdbc:sqlite::memory:"));
        try (Statement s = main.createStatement()) {
            s.execute("PRAGMA busy_timeout=30000");
        } catch (SQLException e) {
            Util.safeClose(main);
            throw Util.wrapCause(RuntimeException::new, e);
        }
        return main;
    }

    static void attachFile(Connection c, File file, String name) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("ATTACH DATABASE ? AS \"" + name.replace("\"", "\"\"") + "\"")) {
            ps.setString(1, file.getPath());
            ps.execute();
        }
    }

    static String key(String name) {
        return name.toLowerCase();
    }

    private static void mkdirs(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create the folder " + dir);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        if (f.exists() && !f.delete()) {
            log.warn("Cannot delete {}", f);
        }
    }
}
