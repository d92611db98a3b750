package com.jaltenor.fabric.fabricdb;

import com.jaltenor.cdbms.shared.jdbc.delegates.ConnectionDelegate;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.fabricdb.datachange.DataChangeType;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;
import com.jaltenor.fabric.fabricdb.storage.MdbPerfData;
import com.jaltenor.fabric.fabricdb.storage.Storage;
import com.jaltenor.fabric.fabricdb.storage.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.sqlite.core.Codes;

/**
 * A connection of {@link SqliteFabricDB}: a SQLite main connection on which instances are
 * attached under their schema's name (and every common schema under its own), with SQL functions
 * registered through org.sqlite.Function and table triggers made of temporary SQLite triggers that call
 * back into Java with the row's old and new values.
 */
public class SqliteFabricDBConnection extends ConnectionDelegate implements FabricDBConnection {
    private static final String CHANGE_FUNCTION = "_k2_data_change";

    /**
     * An attached instance: its id, whether this connection holds its write lock, and its local copy.
     */
    private record Attached(String iid, boolean exclusive, SqliteFabricDB.CacheEntry entry) {
    }

    private final SqliteFabricDB engine;
    private final Map<String, Attached> attached = new ConcurrentHashMap<>();
    private final Set<String> commons = ConcurrentHashMap.newKeySet();
    /**
     * Trigger callbacks by schema, then table (both lower case), then trigger name.
     */
    private final Map<String, Map<String, Map<String, Consumer<TableDataChange>>>> triggers = new ConcurrentHashMap<>();
    /**
     * The table name and columns of each (schema, table) that has SQL triggers on this connection.
     */
    private final Map<String, Map.Entry<String, List<String>>> triggered = new ConcurrentHashMap<>();

    SqliteFabricDBConnection(SqliteFabricDB engine, Connection main) {
        super(main);
        this.engine = engine;
        Util.rte(() -> org.sqlite.Function.create(delegate, CHANGE_FUNCTION, new ChangeFunction(), -1, 0));
        attachCommons();
    }

    @Override
    public Delta attach(String lu, String iid, MdbCache.Mode mode, boolean exclusive) {
        return attach(lu, iid, mode, exclusive, true);
    }

    /**
     * Attaches the local copy {@code mode} picks (see {@link MdbCache.Mode}) and upgrades its tables to the
     * deployed schema, returning that change (EMPTY for a new instance or one already up to date). With
     * {@code exclusive} the write lock is taken first, so a LATEST attach sees what the previous holder
     * saved; it throws when the lock is not had within the lock timeout. A common schema is only attached.
     */
    @Override
    public Delta attach(String lu, String iid, MdbCache.Mode mode, boolean exclusive, boolean load) {
        SqliteFabricDB.Deployed d = engine.deployed(lu);
        if (d.schema().isCommon) {
            attachCommons();
            return Delta.EMPTY;
        }
        Attached a = attached.get(lu);
        boolean same = a != null && a.iid().equals(iid);
        if (same && !load) {
            if (exclusive && !a.exclusive()) {
                lockOrThrow(lu, iid);
                attached.put(lu, new Attached(iid, true, a.entry()));
            }
            return Delta.EMPTY;
        }
        boolean held = same && a.exclusive();
        if (a != null) {
            release(lu, !held);
        }
        if (exclusive && !held) {
            lockOrThrow(lu, iid);
        }
        SqliteFabricDB.CacheEntry e;
        try {
            e = engine.acquire(lu, iid, mode);
        } catch (RuntimeException ex) {
            if (exclusive || held) {
                engine.unlock(lu, iid, this);
            }
            throw ex;
        }
        try {
            SqliteFabricDB.attachFile(delegate, e.file, lu);
        } catch (Exception ex) {
            engine.release(e);
            if (exclusive || held) {
                engine.unlock(lu, iid, this);
            }
            throw Util.wrapCause(RuntimeException::new, ex);
        }
        attached.put(lu, new Attached(iid, exclusive || held, e));
        engine.attaches.incrementAndGet();
        Delta delta = upgrade(lu, e, d);
        createSqlTriggers(lu);
        return delta;
    }

    private void lockOrThrow(String lu, String iid) {
        if (!engine.lock(lu, iid, this)) {
            throw new IllegalStateException("Instance " + lu + "." + iid + " is locked by another session");
        }
    }

    /**
     * Upgrades the local copy's tables to the deployed schema when it was written with another one.
     */
    private Delta upgrade(String lu, SqliteFabricDB.CacheEntry e, SqliteFabricDB.Deployed d) {
        synchronized (e) {
            if (e.schemaHash == d.hash()) {
                return Delta.EMPTY;
            }
            Delta delta = Delta.upgrade(d.schema(), delegate, true);
            e.schemaHash = d.hash();
            return delta;
        }
    }

    /**
     * Detaches the schema, releasing its write lock; SQLite's error for a schema that is not attached
     * reaches the caller.
     */
    @Override
    public void detach(String lu) {
        release(lu, true);
    }

    private void release(String lu, boolean unlock) {
        dropSqlTriggers(lu);
        try (Statement s = delegate.createStatement()) {
            s.execute("DETACH DATABASE \"" + lu.replace("\"", "\"\"") + "\"");
        } catch (SQLException e) {
            if (attached.containsKey(lu)) {
                createSqlTriggers(lu);
            }
            throw Util.wrapCause(RuntimeException::new, e);
        }
        Attached a = attached.remove(lu);
        if (a != null) {
            engine.release(a.entry());
            if (unlock && a.exclusive()) {
                engine.unlock(lu, a.iid(), this);
            }
        }
    }

    /**
     * Detaches the instance and drops its local copy, so the next attach takes the stored one.
     */
    @Override
    public void evict(String lu) {
        Attached a = attached.get(lu);
        if (a != null) {
            detach(lu);
            engine.evict(a.entry());
        }
    }

    /**
     * Stores the committed content of the attached instance as its new version; the connection must not be
     * inside a transaction. The content is read under a read lock of the instance's file, so no writer
     * commits meanwhile.
     */
    @Override
    public void save(String lu, boolean flush, Map<String, Object> scope) {
        Attached a = attached.get(lu);
        if (a == null) {
            throw new IllegalStateException("Schema " + lu + " is not attached");
        }
        byte[] content = snapshot(lu, a.entry().file);
        a.entry().version = engine.storage(lu).store(engine.instanceKey(a.iid()), a.entry().schemaHash, content);
        engine.saves.incrementAndGet();
    }

    private byte[] snapshot(String schema, File file) {
        return Util.rte(() -> {
            if (!delegate.getAutoCommit()) {
                throw new IllegalStateException("Cannot save " + schema + " inside a transaction");
            }
            delegate.setAutoCommit(false);
            try (Statement s = delegate.createStatement();
                 ResultSet rs = s.executeQuery("SELECT count(*) FROM \"" + schema.replace("\"", "\"\"") + "\".sqlite_master")) {
                rs.next();
                return Files.readAllBytes(file.toPath());
            } finally {
                delegate.commit();
                delegate.setAutoCommit(true);
            }
        });
    }

    /**
     * DESCRIBE statements are answered from the deployed schemas (see {@link Describe}); other SQL goes to SQLite.
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return Describe.isDescribe(sql) ? Describe.prepare(delegate, sql, engine.schemas(), this::iid) : super.prepareStatement(sql);
    }

    @Override
    public String[] attachedSchemas() {
        return attached.keySet().toArray(new String[0]);
    }

    @Override
    public String iid(String lu) {
        Attached a = attached.get(lu);
        return a == null ? null : a.iid();
    }

    /**
     * The stored version the attached copy holds (the time it was saved, in ms); 0 for a new instance or a
     * schema that is not attached.
     */
    @Override
    public long version(String lu) {
        Attached a = attached.get(lu);
        return a == null ? 0 : a.entry().version;
    }

    /**
     * Takes (waiting up to the lock timeout) or releases the write lock of the attached instance; false if it
     * is not attached or the lock was not had.
     */
    @Override
    public boolean exclusive(String lu, boolean on) {
        Attached a = attached.get(lu);
        if (a == null) {
            return false;
        }
        if (on && !a.exclusive()) {
            if (!engine.lock(lu, a.iid(), this)) {
                return false;
            }
        } else if (!on && a.exclusive()) {
            engine.unlock(lu, a.iid(), this);
        }
        attached.put(lu, new Attached(a.iid(), on, a.entry()));
        return true;
    }

    /**
     * False for a schema that is not attached.
     */
    @Override
    public boolean isExclusive(String lu) {
        Attached a = attached.get(lu);
        return a != null && a.exclusive();
    }

    /**
     * Upgrades the attached instance to the schema deployed now, and renews its table triggers.
     */
    @Override
    public void refreshMetadata(String lu) {
        Attached a = attached.get(lu);
        if (a != null) {
            dropSqlTriggers(lu);
            upgrade(lu, a.entry(), engine.deployed(lu));
            createSqlTriggers(lu);
        } else {
            attachCommons();
        }
    }

    /**
     * Registers a deterministic SQL function taking as many arguments as {@code paramTypes} has
     * (any number when the last one is an array); each argument is converted to its declared type.
     */
    @Override
    public void function(String name, Function<Object[], Object> impl, Class<?>[] paramTypes) {
        boolean varargs = paramTypes.length > 0 && paramTypes[paramTypes.length - 1].isArray();
        Util.rte(() -> org.sqlite.Function.create(delegate, name, new SqlFunction(impl, paramTypes, varargs),
                varargs ? -1 : paramTypes.length, org.sqlite.Function.FLAG_DETERMINISTIC));
    }

    /**
     * Calls {@code onChange} with each row inserted, updated or deleted in the table, inside the writing
     * statement (an exception fails the statement). Throws if a trigger of that name is on the table already.
     */
    @Override
    public void addTrigger(String name, String lu, String table, Consumer<TableDataChange> onChange) {
        Map<String, Consumer<TableDataChange>> byName = triggers.computeIfAbsent(SqliteFabricDB.key(lu), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(SqliteFabricDB.key(table), k -> new ConcurrentHashMap<>());
        if (byName.putIfAbsent(name, onChange) != null) {
            throw new IllegalStateException("Trigger '" + name + "' exists on " + lu + "." + table);
        }
        if (attached.containsKey(lu) && !triggered.containsKey(tkey(lu, table))) {
            try {
                createSqlTriggers(lu, table);
            } catch (RuntimeException e) {
                byName.remove(name);
                throw e;
            }
        }
    }

    @Override
    public void removeTrigger(String name, String lu, String table) {
        Map<String, Map<String, Consumer<TableDataChange>>> byTable = triggers.get(SqliteFabricDB.key(lu));
        Map<String, Consumer<TableDataChange>> byName = byTable == null ? null : byTable.get(SqliteFabricDB.key(table));
        if (byName != null && byName.remove(name) != null && byName.isEmpty()) {
            byTable.remove(SqliteFabricDB.key(table));
            dropSqlTriggers(lu, table);
        }
    }

    @Override
    public void removeTriggers(String lu) {
        dropSqlTriggers(lu);
        triggers.remove(SqliteFabricDB.key(lu));
    }

    private static String tkey(String lu, String table) {
        return SqliteFabricDB.key(lu) + "\u0000" + SqliteFabricDB.key(table);
    }

    private void createSqlTriggers(String lu) {
        Map<String, Map<String, Consumer<TableDataChange>>> byTable = triggers.get(SqliteFabricDB.key(lu));
        if (byTable != null) {
            byTable.keySet().forEach(table -> createSqlTriggers(lu, table));
        }
    }

    /**
     * One temporary trigger per operation on the attached table, each passing the schema, table, operation and
     * the old and/or new values of every column to the change function.
     */
    private void createSqlTriggers(String lu, String table) {
        List<String> columns = new ArrayList<>();
        String[] tableName = {table};
        Util.rte(() -> {
            try (PreparedStatement ps = delegate.prepareStatement("SELECT name FROM pragma_table_info(?, ?) ORDER BY cid")) {
                ps.setString(1, table);
                ps.setString(2, lu);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        columns.add(rs.getString(1));
                    }
                }
            }
            try (PreparedStatement ps = delegate.prepareStatement("SELECT name FROM \"" + lu.replace("\"", "\"\"") + "\".sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE")) {
                ps.setString(1, table);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        tableName[0] = rs.getString(1);
                    }
                }
            }
        });
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("Table " + lu + "." + table + " does not exist");
        }
        SchemaDDL ddl = SchemaDDL.get(delegate);
        String head = ddl.literal(lu) + ", " + ddl.literal(table) + ", ";
        for (DataChangeType type : DataChangeType.values()) {
            StringBuilder args = new StringBuilder(head).append(ddl.literal(type.name()));
            if (type != DataChangeType.INSERT) {
                columns.forEach(c -> args.append(", old.").append(ddl.quote(c)));
            }
            if (type != DataChangeType.DELETE) {
                columns.forEach(c -> args.append(", new.").append(ddl.quote(c)));
            }
            String sql = "CREATE TEMP TRIGGER IF NOT EXISTS " + ddl.quote(triggerName(lu, table, type)) + " AFTER " + type
                    + " ON " + ddl.table(lu, tableName[0]) + " BEGIN SELECT " + CHANGE_FUNCTION + "(" + args + "); END";
            Util.rte(() -> {
                try (Statement s = delegate.createStatement()) {
                    s.execute(sql);
                }
            });
        }
        triggered.put(tkey(lu, table), Map.entry(tableName[0], List.copyOf(columns)));
    }

    private void dropSqlTriggers(String lu) {
        String prefix = SqliteFabricDB.key(lu) + "\u0000";
        triggered.keySet().stream().filter(k -> k.startsWith(prefix)).toList()
                .forEach(k -> dropSqlTriggers(lu, k.substring(prefix.length())));
    }

    private void dropSqlTriggers(String lu, String table) {
        if (triggered.remove(tkey(lu, table)) == null) {
            return;
        }
        Util.rte(() -> {
            try (Statement s = delegate.createStatement()) {
                for (DataChangeType type : DataChangeType.values()) {
                    s.execute("DROP TRIGGER IF EXISTS temp.\"" + triggerName(lu, table, type).replace("\"", "\"\"") + "\"");
                }
            }
        });
    }

    private static String triggerName(String lu, String table, DataChangeType type) {
        return "_k2_trg." + SqliteFabricDB.key(lu) + "." + SqliteFabricDB.key(table) + "." + type;
    }

    /**
     * Stores a backup of the common schema in the storage {@code COMMONS_BACKUP_DEFAULT_STORAGE} names, under
     * the schema's name in the "k2_ref" storage.
     */
    @Override
    public void backup(String schema) {
        SqliteFabricDB.Deployed d = engine.deployed(schema);
        if (!d.schema().isCommon) {
            throw new IllegalArgumentException("Schema " + schema + " is not a common schema");
        }
        String storageName = FabricDBConfig.DEFAULT().commonsBackupStorage();
        if (storageName.equalsIgnoreCase("none")) {
            throw new IllegalStateException("Backup storage is 'none'");
        }
        attachCommons();
        byte[] content = snapshot(schema, engine.schemaFile(schema, true));
        try (Storage storage = StorageUtil.createStorage("k2_ref", storageName)) {
            storage.store(d.schema().name, d.hash(), content);
        }
    }

    @Override
    public long blobSize(String lu, String iid) {
        return engine.storage(lu).size(engine.instanceKey(iid));
    }

    /**
     * Deletes the stored instance and its local copy (detaching it from this connection); false if none was
     * stored.
     */
    @Override
    public boolean erase(String lu, String iid) {
        engine.deployed(lu);
        if (iid.equals(iid(lu))) {
            evict(lu);
        }
        engine.evict(lu, iid);
        return engine.storage(lu).erase(engine.instanceKey(iid));
    }

    @Override
    public Stream<String> listInstances(String lu) {
        engine.deployed(lu);
        return engine.storage(lu).listInstances();
    }

    @Override
    public MdbPerfData perfSnapshot() {
        return engine.perf();
    }

    /**
     * Attaches the deployed common schemas not attached yet.
     */
    private void attachCommons() {
        for (SqliteFabricDB.Deployed d : engine.commons()) {
            if (commons.add(SqliteFabricDB.key(d.schema().name))) {
                try {
                    SqliteFabricDB.attachFile(delegate, engine.schemaFile(d.schema().name, true), d.schema().name);
                } catch (SQLException e) {
                    commons.remove(SqliteFabricDB.key(d.schema().name));
                    throw Util.wrapCause(RuntimeException::new, e);
                }
            }
        }
    }

    /**
     * Closes the main connection, which releases every attached instance and write lock.
     */
    @Override
    public void close() throws SQLException {
        try {
            delegate.close();
        } finally {
            attached.forEach((lu, a) -> {
                engine.release(a.entry());
                if (a.exclusive()) {
                    engine.unlock(lu, a.iid(), this);
                }
            });
            attached.clear();
            engine.closed(this);
        }
    }

    /**
     * The function the SQL triggers call: (schema, table, operation, old values..., new values...).
     */
    private class ChangeFunction extends org.sqlite.Function {
        @Override
        protected void xFunc() throws SQLException {
            String lu = value_text(0);
            String table = value_text(1);
            DataChangeType type = DataChangeType.valueOf(value_text(2));
            Map.Entry<String, List<String>> t = triggered.get(tkey(lu, table));
            Map<String, Map<String, Consumer<TableDataChange>>> byTable = triggers.get(SqliteFabricDB.key(lu));
            Map<String, Consumer<TableDataChange>> byName = byTable == null ? null : byTable.get(SqliteFabricDB.key(table));
            if (t != null && byName != null) {
                int n = t.getValue().size();
                int i = 3;
                List<Object> oldValues = null;
                List<Object> newValues = null;
                if (type != DataChangeType.INSERT) {
                    oldValues = values(i, n);
                    i += n;
                }
                if (type != DataChangeType.DELETE) {
                    newValues = values(i, n);
                }
                TableDataChange change = new TableDataChange(type, t.getKey(), t.getValue(), oldValues, newValues);
                for (Consumer<TableDataChange> c : List.copyOf(byName.values())) {
                    c.accept(change);
                }
            }
            result();
        }

        private List<Object> values(int from, int n) throws SQLException {
            List<Object> values = new ArrayList<>(n);
            for (int i = from; i < from + n; i++) {
                values.add(switch (value_type(i)) {
                    case Codes.SQLITE_NULL -> null;
                    case Codes.SQLITE_INTEGER -> value_long(i);
                    case Codes.SQLITE_FLOAT -> value_double(i);
                    case Codes.SQLITE_BLOB -> value_blob(i);
                    default -> value_text(i);
                });
            }
            return Collections.unmodifiableList(values);
        }
    }

    /**
     * A SQL function calling a Java function with the arguments converted to the declared types.
     */
    private static class SqlFunction extends org.sqlite.Function {
        private final Function<Object[], Object> impl;
        private final Class<?>[] paramTypes;
        private final boolean varargs;

        SqlFunction(Function<Object[], Object> impl, Class<?>[] paramTypes, boolean varargs) {
            this.impl = impl;
            this.paramTypes = paramTypes;
            this.varargs = varargs;
        }

        @Override
        protected void xFunc() throws SQLException {
            Object[] args = new Object[args()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = varargs && i >= paramTypes.length - 1 ? paramTypes[paramTypes.length - 1].getComponentType() : paramTypes[i];
                args[i] = value(i, type);
            }
            setResult(impl.apply(args));
        }

        private Object value(int i, Class<?> type) throws SQLException {
            int sqlType = value_type(i);
            if (sqlType == Codes.SQLITE_NULL) {
                return null;
            }
            if (type == String.class) {
                return value_text(i);
            }
            if (type == long.class || type == Long.class) {
                return value_long(i);
            }
            if (type == int.class || type == Integer.class) {
                return value_int(i);
            }
            if (type == double.class || type == Double.class) {
                return value_double(i);
            }
            if (type == boolean.class || type == Boolean.class) {
                return value_long(i) != 0;
            }
            if (type == byte[].class) {
                return value_blob(i);
            }
            return switch (sqlType) {
                case Codes.SQLITE_INTEGER -> value_long(i);
                case Codes.SQLITE_FLOAT -> value_double(i);
                case Codes.SQLITE_BLOB -> value_blob(i);
                default -> value_text(i);
            };
        }

        private void setResult(Object value) throws SQLException {
            if (value == null) {
                result();
            } else if (value instanceof Double || value instanceof Float) {
                result(((Number) value).doubleValue());
            } else if (value instanceof Number n) {
                result(n.longValue());
            } else if (value instanceof Boolean b) {
                result(b ? 1 : 0);
            } else if (value instanceof byte[] bytes) {
                result(bytes);
            } else {
                result(value.toString());
            }
        }
    }
}
