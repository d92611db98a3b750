package com.jaltenor.cdbms.sync.deleteNonUpdated;

import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Deletes, after a sync, the rows of one micro-DB table that the sync did not write: {@link #prepare()} marks
 * the rows present before the sync, {@link #deleteNonUpdated()} deletes the marked rows no population touched.
 * Rows are told apart by their primary key (all columns when the table has none); a table trigger records
 * the keys the sync inserts or updates in between.
 */
public class DeleteNonUpdatedStrategy {
    private static final String TRIGGER = "_k2_delete_non_updated";
    private final TableSchema table;
    private final Supplier<FabricDBConnection> connection;
    private List<String> keyColumns;
    private Set<List<Object>> before;
    private final Set<List<Object>> touched = ConcurrentHashMap.newKeySet();

    public DeleteNonUpdatedStrategy(TableSchema table, Supplier<FabricDBConnection> connection) {
        this.table = table;
        this.connection = connection;
    }

    /**
     * Marks the rows present now and starts recording the rows written; the populations of a
     * table each call it, the first call counts.
     */
    public synchronized void prepare() throws SQLException {
        if (before != null) {
            return;
        }
        FabricDBConnection c = connection.get();
        keyColumns = keyColumns(c);
        Set<List<Object>> rows = new HashSet<>();
        String cols = String.join(", ", keyColumns.stream().map(SchemaDDL::quote).toList());
        try (PreparedStatement ps = c.prepareStatement("SELECT " + cols + " FROM " + name());
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                List<Object> key = new ArrayList<>(keyColumns.size());
                for (int i = 1; i <= keyColumns.size(); i++) {
                    key.add(normalize(rs.getObject(i)));
                }
                rows.add(key);
            }
        }
        touched.clear();
        c.addTrigger(TRIGGER, table.schemaName, table.tableName, this::written);
        before = rows;
    }

    /** Deletes the marked rows that were not written since {@link #prepare()}, then stops recording. */
    public synchronized void deleteNonUpdated() throws SQLException {
        if (before == null) {
            return;
        }
        FabricDBConnection c = connection.get();
        try {
            String where = String.join(" AND ", keyColumns.stream().map(k -> SchemaDDL.quote(k) + " IS ?").toList());
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + name() + " WHERE " + where)) {
                for (List<Object> key : before) {
                    if (!touched.contains(key)) {
                        for (int i = 0; i < key.size(); i++) {
                            ps.setObject(i + 1, key.get(i));
                        }
                        ps.executeUpdate();
                    }
                }
            }
        } finally {
            c.removeTrigger(TRIGGER, table.schemaName, table.tableName);
            before = null;
            touched.clear();
        }
    }

    private void written(TableDataChange change) {
        if (change.newValues() == null) {
            return;
        }
        List<Object> key = new ArrayList<>(keyColumns.size());
        for (String k : keyColumns) {
            int i = indexOf(change.columns(), k);
            key.add(i < 0 ? null : normalize(change.newValues().get(i)));
        }
        touched.add(key);
    }

    private List<String> keyColumns(FabricDBConnection c) throws SQLException {
        List<String> pk = new ArrayList<>();
        List<String> all = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT name, pk FROM pragma_table_info(?, ?) ORDER BY pk, cid")) {
            ps.setString(1, table.tableName);
            ps.setString(2, table.schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    all.add(rs.getString(1));
                    if (rs.getInt(2) > 0) {
                        pk.add(rs.getString(1));
                    }
                }
            }
        }
        if (all.isEmpty()) {
            throw new SQLException("Table " + table + " does not exist");
        }
        return pk.isEmpty() ? all : pk;
    }

    private static int indexOf(List<String> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Whole numbers as Long and other numbers as Double, so values read and values written compare equal. */
    private static Object normalize(Object v) {
        if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        return v instanceof Number n ? n.doubleValue() : v;
    }

    private String name() {
        return SchemaDDL.quote(table.schemaName) + "." + SchemaDDL.quote(table.tableName);
    }
}
