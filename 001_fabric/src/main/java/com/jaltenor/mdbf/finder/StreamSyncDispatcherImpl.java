/*
 * Turns one source row change into writes on the micro-DBs it touches. dispatch runs on the
 * caller's thread: it finds the LU's finder tables for the source table, resolves the instance of
 * the before and after images, records the after row's finder entry, and queues one apply task per
 * instance on the workers. apply runs later on the instance's lane: it maps source columns to LU
 * columns, borrows a connection, opens the instance and runs DELETE, UPDATE or INSERT OR REPLACE
 * in one transaction, then returns the connection. abort sets a flag that both steps check, so
 * tasks still queued do nothing.
 */
package com.jaltenor.mdbf.finder;

import com.jaltenor.cdbms.finder.CassandraDao;
import com.jaltenor.cdbms.finder.TableProperty;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.mdbf.api.SyncStreamWorkers;
import com.jaltenor.mdbf.event.DataChangeEvent;
import com.jaltenor.mdbf.utils.StreamSyncConnectionManager;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds, through the finder table configuration, the instances a source change touches (a root row by its
 * instance id column, another row by the instance of the parent row it references, or of its own finder row,
 * which is recorded for later changes), and on the worker of each instance applies the change to the LU table
 * of the instance's micro-DB (sync off, so the source is not read again) through a connection of the manager.
 */
public class StreamSyncDispatcherImpl implements StreamSyncDispatcher {
    private static final Log log = Log.a(StreamSyncDispatcherImpl.class);

    /**
     * Volatile because abort sets it on one thread while the finder and lane threads read it.
     */
    private volatile boolean aborted;

    @Override
    public void dispatch(DataChangeEvent event, String lu, SyncStreamWorkers workers, StreamSyncConnectionManager connections) {
        if (aborted) {
            return;
        }
        try {
            // Only the first letter counts, uppercased, so "update" and "U" both give 'U'; a null
            // or empty operation throws and is wrapped below.
            char op = Character.toUpperCase(event.getOperation().charAt(0));
            // A missing image becomes an empty map, for which iid returns null; an insert usually
            // has no before image and a delete no after image.
            Map<String, Object> before = event.getBeforeMap() == null ? Collections.emptyMap() : event.getBeforeMap();
            Map<String, Object> after = event.getAfterMap() == null ? Collections.emptyMap() : event.getAfterMap();
            List<TableProperty> tables = StreamSyncTableProperties.getInstance().tables(lu, event.getSchema(), event.getTableName());
            // Only a warning: with no tables the loop below runs zero times.
            if (tables.isEmpty()) {
                log.warn("Stream sync: LU {} has no table {}, change ignored: {}", lu, event.getTableName(), event);
            }
            for (TableProperty tp : tables) {
                // The set keeps the before instance first and drops duplicates, so an update
                // inside one instance yields a single task; null is removed when an image resolves
                // to no instance.
                Set<String> iids = new LinkedHashSet<>();
                iids.add(iid(tp, before));
                iids.add(iid(tp, after));
                iids.remove(null);
                if (iids.isEmpty()) {
                    log.warn("Stream sync: no instance of {} found for {}", lu, event);
                }
                String owner = iid(tp, after);
                // Records the row under its new instance by its primary key, so later changes to
                // this row, or to rows whose parent it is, can be resolved through the finder
                // lookups in iid.
                if (op != 'D' && owner != null) {
                    CassandraDao.writeRow(lu, tp.getTableName(), values(after, tp.getPrimaryKeys()), owner);
                }
                for (String iid : iids) {
                    // A row that moves, e.g. before in A and after in B, gives owner B: A gets 'D'
                    // to remove its copy, B gets the original 'U', which falls back to an insert
                    // there. When there is no owner (a delete), every instance gets the event's
                    // operation.
                    char rowOp = owner != null && !iid.equals(owner) ? 'D' : op;
                    // The key "lu.iid" puts all tasks of one instance on the same lane, so they
                    // run in dispatch order.
                    workers.dispatch(lu + "." + iid, () -> apply(lu, iid, tp, rowOp, before, after, connections));
                }
            }
        } catch (Exception e) {
            // Tasks already queued for earlier tables of this event still run.
            throw new IllegalStateException("Stream sync of " + event + " for " + lu + " failed", e);
        }
    }

    /**
     * The instance the row belongs to, or null.
     */
    private static String iid(TableProperty tp, Map<String, Object> row) {
        if (row.isEmpty()) {
            return null;
        }
        if (tp.isRoot()) {
            // For a root table the instance id is the value of its LU id column, as text.
            return text(row.get(tp.getLuId()));
        }
        // Only the first parent table is consulted.
        TableProperty parent = tp.getParentTables().values().stream().findFirst().orElse(null);
        List<Object> parentKey = values(row, tp.getLocalParentKeys());
        // Shortcut when the parent is the root and the table's parent key is exactly the root's LU
        // id column: the local parent key value is itself the instance id, so no lookup is needed.
        if (parent != null && parent.isRoot() && List.of(parent.getLuId()).equals(tp.getParentKeys())) {
            return text(parentKey.getFirst());
        }
        String iid = parent == null ? null : CassandraDao.findIid(tp.getLuName(), parent.getTableName(), parentKey);
        // Otherwise the parent row's recorded instance is used, and failing that the instance
        // recorded for this row's own key.
        return iid != null ? iid : CassandraDao.findIid(tp.getLuName(), tp.getTableName(), values(row, tp.getPrimaryKeys()));
    }

    private static List<Object> values(Map<String, Object> row, List<String> columns) {
        List<Object> values = new ArrayList<>();
        // Values become text so keys compare alike whatever type the JSON gave, e.g. 42L becomes
        // "42"; null stays null.
        columns.forEach(c -> values.add(text(row.get(c))));
        return values;
    }

    private static String text(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    private void apply(String lu, String iid, TableProperty tp, char op, Map<String, Object> before, Map<String, Object> after,
                       StreamSyncConnectionManager connections) {
        // A task queued before abort becomes a no-op.
        if (aborted) {
            return;
        }
        LUType lut = Fabric.getTypeByName(lu);
        LudbObject table = lut == null ? null : lut.ludbObjects.values().stream()
                .filter(o -> o.ludbObjectName.equalsIgnoreCase(tp.getNormalTableName())).findFirst().orElse(null);
        if (table == null) {
            log.warn("Stream sync: LU {} has no table {}", lu, tp.getNormalTableName());
            return;
        }
        Map<String, Object> values = columns(table, after);
        // The key comes from the before image when there is one, so an update that changes key
        // columns still finds the old row.
        Map<String, Object> key = columns(table, before.isEmpty() ? after : before);
        // With a primary-key index the key is cut down to its columns; without one every mapped
        // column of the image is matched.
        table.indexes.localIndexes.stream().filter(i -> i.pk).findFirst().ifPresent(i -> key.keySet().retainAll(i.columns));
        String name = lu + "." + table.ludbObjectName;
        Session c = null;
        try {
            c = connections.borrow();
            try (Statement s = c.createStatement()) {
                s.execute("SET SYNC OFF");
            }
            // Opens the instance's micro-DB on this connection, so the lu.table name below writes
            // into it.
            JdbcUtil.execute(c, "GET ?.?", lu, iid);
            // One transaction per change, so its writes publish their CDC as any session's do.
            c.setAutoCommit(false);
            int n = 0;
            // Inserts, and rows with no key columns, go straight to the insert step; a delete
            // without a key changes nothing.
            if (op != 'I' && !key.isEmpty()) {
                n = op == 'D' ? execute(c, "DELETE FROM " + name + where(key), new ArrayList<>(key.values()))
                        : execute(c, "UPDATE " + name + " SET " + String.join(" = ?, ", values.keySet()) + " = ?" + where(key), params(values, key));
            }
            // Also inserts when an update matched no row, e.g. a row moved into this instance;
            // INSERT OR REPLACE overwrites a row with the same key.
            if (op != 'D' && n == 0 && !values.isEmpty()) {
                n = execute(c, "INSERT OR REPLACE INTO " + name + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", new ArrayList<>(values.values()));
            }
            // Under JDBC, turning autocommit back on commits the open transaction.
            c.setAutoCommit(true);
            log.debug("Stream sync: {} row(s) of {} in {}.{}", n, name, lu, iid);
        } catch (InterruptedException e) {
            // Interrupted while waiting for a connection: c is still null, so nothing is released.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Session failed = c;
            // Rolls back only while the transaction is still open, i.e. the failure came between
            // the two setAutoCommit calls.
            Util.safeExecution(() -> { if (failed != null && !failed.getAutoCommit()) failed.rollback(); });
            // SyncStreamWorkersImpl catches this on the lane and logs it.
            throw new IllegalStateException("Stream sync to " + lu + "." + iid + " failed", e);
        } finally {
            if (c != null) {
                connections.release(c);
            }
        }
    }

    /**
     * The row's values by LU column: each column takes the source column its population maps to it.
     */
    private static Map<String, Object> columns(LudbObject table, Map<String, Object> row) {
        Map<String, String> sourceOf = new LinkedHashMap<>();
        table.ludbColumnMap.keySet().forEach(c -> sourceOf.put(c, c));
        // Population maps that target this table override the identity mapping, e.g. LU column
        // CUST_ID fed by source output CUSTOMER_ID.
        if (table instanceof TableObject t) {
            t.getEnabledTablePopulationObjects().stream().flatMap(p -> p.mapObjects.values().stream())
                    .filter(m -> table.ludbObjectName.equals(m.mapObjectName))
                    .forEach(m -> m.arguments.forEach((col, a) -> sourceOf.put(col, a.sourceObjectOutputID)));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        // Source names match row keys case-insensitively; LU columns with no matching key are left
        // out, so a partial image touches only the columns it carries.
        sourceOf.forEach((col, src) -> row.keySet().stream().filter(src::equalsIgnoreCase).findFirst().ifPresent(k -> m.put(col, row.get(k))));
        return m;
    }

    private static String where(Map<String, Object> key) {
        // E.g. key {ID, SEQ} gives " WHERE ID = ? AND SEQ = ?", in the same order as key.values().
        return " WHERE " + String.join(" = ? AND ", key.keySet()) + " = ?";
    }

    private static List<Object> params(Map<String, Object> values, Map<String, Object> key) {
        // Values come first and key values last, matching the SET list followed by the WHERE
        // clause.
        List<Object> p = new ArrayList<>(values.values());
        p.addAll(key.values());
        return p;
    }

    private static int execute(Session c, String sql, List<Object> params) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                // JDBC parameter indexes start at 1.
                ps.setObject(i + 1, params.get(i));
            }
            return ps.executeUpdate();
        }
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    /**
     * Stops the dispatching of further changes.
     */
    public void abort() {
        aborted = true;
    }
}
