package com.jaltenor.fabric.fabricdb.metadata;

import com.jaltenor.fabric.common.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The changes that setting a schema made to the deployed one: tables added, removed, or changed (a column
 * added, dropped or redefined, a foreign key or an index changed). Column sizes are not compared.
 */
public class Delta {
    public static final Delta EMPTY = new Delta(Collections.emptyList());

    private final List<DeltaEvent> changes;

    public Delta(List<DeltaEvent> changes) {
        this.changes = List.copyOf(changes);
    }

    public boolean changed() {
        return !changes.isEmpty();
    }

    public Collection<DeltaEvent> changes() {
        return changes;
    }

    /**
     * The changes that turn {@code from} into {@code to}: added and changed tables in the order of {@code to},
     * then removed ones in the order of {@code from}; the events of added and changed tables carry the new
     * table, those of removed ones the old table.
     */
    public static Delta diff(Schema from, Schema to) {
        List<DeltaEvent> events = new ArrayList<>();
        for (Table t : to.tables) {
            Table old = from.getTable(t.name);
            if (old == null) {
                events.add(new DeltaEvent(DeltaEvent.DeltaEventAction.added, t));
            } else if (!signature(old).equals(signature(t)) || !indices(from, t.name).equals(indices(to, t.name))) {
                events.add(new DeltaEvent(DeltaEvent.DeltaEventAction.changed, t));
            }
        }
        for (Table t : from.tables) {
            if (to.getTable(t.name) == null) {
                events.add(new DeltaEvent(DeltaEvent.DeltaEventAction.removed, t));
            }
        }
        return events.isEmpty() ? EMPTY : new Delta(events);
    }

    /**
     * Creates or alters the schema's tables and indices in the database behind the connection; tables the
     * database holds beyond the schema's are kept.
     */
    public static Delta apply(Schema schema, Connection conn) {
        return upgrade(schema, conn, false);
    }

    /**
     * Brings the schema in the database behind the connection to {@code schema}: creates added tables
     * (parents first), adds columns where that is enough and otherwise rebuilds the table keeping the values
     * of the columns both versions have, creates, drops or recreates indices, and with {@code dropRemoved}
     * drops the tables the new schema no longer has. The schema's views are created anew (with
     * {@code dropRemoved}, after dropping every view the database holds there). Runs in its own transaction when the connection is in
     * auto-commit mode, otherwise in the caller's. The returned delta is the difference found before the change.
     */
    public static Delta upgrade(Schema schema, Connection conn, boolean dropRemoved) {
        return Util.rte(() -> {
            SchemaDDL ddl = SchemaDDL.get(conn);
            Schema current = SchemaBuilder.get(conn).build(schema.name);
            Delta delta = diff(current, schema);
            if (!dropRemoved) {
                delta = new Delta(delta.changes.stream().filter(e -> e.action != DeltaEvent.DeltaEventAction.removed).toList());
            }
            if (!delta.changed() && schema.viewQueries.isEmpty() && (!dropRemoved || current.views.length == 0)) {
                return EMPTY;
            }
            if (!conn.getAutoCommit()) {
                change(ddl, schema, current, delta, dropRemoved);
                return delta;
            }
            conn.setAutoCommit(false);
            try {
                change(ddl, schema, current, delta, dropRemoved);
                conn.commit();
            } catch (Exception e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
            return delta;
        });
    }

    private static void change(SchemaDDL ddl, Schema schema, Schema current, Delta delta, boolean dropRemoved) throws SQLException {
        String s = schema.name;
        for (String view : dropRemoved ? List.of(current.views) : schema.viewQueries.keySet()) {
            ddl.execute(ddl.dropView(s, view));
        }
        Set<String> rebuilt = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        List<Table> added = new ArrayList<>();
        for (DeltaEvent e : delta.changes) {
            switch (e.action) {
                case added -> added.add(e.object);
                case removed -> ddl.execute(ddl.dropTable(s, e.object.name));
                case changed -> {
                    Table old = current.getTable(e.object.name);
                    if (!signature(old).equals(signature(e.object)) && !addColumns(ddl, s, old, e.object)) {
                        rebuild(ddl, s, old, e.object);
                        rebuilt.add(e.object.name);
                    }
                }
            }
        }
        for (Table t : TopologySorter.sortByDependencies(added.toArray(Table[]::new))) {
            ddl.execute(ddl.createTable(s, t, t.name));
            rebuilt.add(t.name);
        }
        for (Index idx : current.indices) {
            Index target = index(schema, idx.name);
            boolean tableGone = schema.getTable(idx.tableName) == null;
            if (!tableGone && !rebuilt.contains(idx.tableName) && (target == null || !signature(target).equals(signature(idx)))) {
                ddl.execute(ddl.dropIndex(s, idx.name));
            }
        }
        for (Index idx : schema.indices) {
            Index old = index(current, idx.name);
            if (schema.getTable(idx.tableName) != null
                    && (rebuilt.contains(idx.tableName) || old == null || !signature(old).equals(signature(idx)))) {
                ddl.execute(ddl.createIndex(s, idx));
            }
        }
        for (Map.Entry<String, String> view : schema.viewQueries.entrySet()) {
            ddl.execute(ddl.createView(s, view.getKey(), view.getValue()));
        }
    }

    /**
     * Adds the new columns with ALTER TABLE when the old columns and foreign keys are unchanged and every new
     * column can be added that way (not in the key, nullable or with a default); false if not.
     */
    private static boolean addColumns(SchemaDDL ddl, String schema, Table old, Table table) throws SQLException {
        List<Column> extra = new ArrayList<>();
        for (Column c : table.columns) {
            Column o = Arrays.stream(old.columns).filter(x -> x.name.equalsIgnoreCase(c.name)).findFirst().orElse(null);
            if (o == null) {
                if (c.primaryKey || (c.notNull && c.defaultValue == null)) {
                    return false;
                }
                extra.add(c);
            } else if (!signature(o).equals(signature(c))) {
                return false;
            }
        }
        if (extra.size() + old.columns.length != table.columns.length || !fks(old).equals(fks(table))) {
            return false;
        }
        for (Column c : extra) {
            ddl.execute(ddl.addColumn(schema, table.name, c));
        }
        return true;
    }

    /**
     * Recreates the table under a temporary name, copies the columns both versions have, drops the old table
     * and renames the new one.
     */
    private static void rebuild(SchemaDDL ddl, String schema, Table old, Table table) throws SQLException {
        String tmp = "_k2_new_" + table.name;
        ddl.execute(ddl.createTable(schema, table, tmp));
        String common = Arrays.stream(table.columns)
                .filter(c -> Arrays.stream(old.columns).anyMatch(o -> o.name.equalsIgnoreCase(c.name)))
                .map(c -> ddl.quote(c.name)).collect(Collectors.joining(", "));
        if (!common.isEmpty()) {
            ddl.execute("INSERT INTO " + ddl.table(schema, tmp) + " (" + common + ") SELECT " + common + " FROM " + ddl.table(schema, old.name));
        }
        ddl.execute(ddl.dropTable(schema, old.name));
        ddl.execute(ddl.renameTable(schema, tmp, table.name));
    }

    private static Index index(Schema schema, String name) {
        return Arrays.stream(schema.indices).filter(i -> i.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static String signature(Table t) {
        return Arrays.stream(t.columns).map(Delta::signature).collect(Collectors.joining(",")) + "|" + fks(t);
    }

    private static String signature(Column c) {
        return (c.name + " " + c.type + (c.notNull ? " NN" : "") + (c.primaryKey ? " PK" : "")
                + " D=" + Objects.toString(c.defaultValue == null ? null : c.defaultValue.toString())).toLowerCase();
    }

    private static String fks(Table t) {
        return Arrays.stream(t.fks).map(fk -> (fk.parentTable + Arrays.stream(fk.columns)
                .map(p -> p.column + "=" + p.parentColumn).collect(Collectors.joining(","))).toLowerCase())
                .sorted().collect(Collectors.joining(";"));
    }

    private static String signature(Index i) {
        return (i.tableName + (i.unique ? " U " : " ") + Arrays.stream(i.columns)
                .map(c -> c.name + (c.ascending ? "" : " desc")).collect(Collectors.joining(","))).toLowerCase();
    }

    private static String indices(Schema schema, String table) {
        return Arrays.stream(schema.indices).filter(i -> i.tableName.equalsIgnoreCase(table))
                .map(i -> i.name.toLowerCase() + ":" + signature(i)).sorted().collect(Collectors.joining(";"));
    }

    /**
     * A hash of the schema's definition (tables, columns, keys, indices, the views it creates), equal for equal definitions.
     */
    public static long hash(Schema schema) {
        String text = Arrays.stream(schema.tables).map(t -> t.name.toLowerCase() + "(" + signature(t) + ")").sorted().collect(Collectors.joining(";"))
                + Arrays.stream(schema.indices).map(i -> i.name.toLowerCase() + ":" + signature(i)).sorted().collect(Collectors.joining(";"))
                + (schema.viewQueries.isEmpty() ? "" : new TreeMap<>(schema.viewQueries));
        long h = 1125899906842597L;
        for (int i = 0; i < text.length(); i++) {
            h = 31 * h + text.charAt(i);
        }
        return h;
    }

    @Override
    public String toString() {
        return changes.toString();
    }
}
