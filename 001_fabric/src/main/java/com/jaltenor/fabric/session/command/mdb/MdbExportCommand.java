/*
 * Exports an LU's mdb schema, or its schema and one instance's data, to the database reached
 * through a named interface. boundExecute makes sure the instance is attached, or attaches a
 * placeholder instance when no IID is given. schemaOf then reads the schema from the session
 * connection and narrows it by the include and exclude lists. It can add foreign keys taken from
 * JDBC metadata, and it adds an `__iid` column to every table and FK. exportSchema or exportData
 * writes the result through MdbDataTransfer, and the finally block detaches whatever this call
 * attached.
 */
package com.jaltenor.fabric.session.command.mdb;

import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.fabricdb.metadata.Column;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.FKConstraint;
import com.jaltenor.fabric.fabricdb.metadata.Index;
import com.jaltenor.fabric.fabricdb.metadata.IndexColumn;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.SchemaBuilder;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.fabricdb.metadata.Type;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MdbExportCommand extends SimpleFabricCommand<CommandDefinition.MDB_EXPORT> {
  @Override
  protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.MDB_EXPORT> sp) throws Exception {
    StatementParamsFrame<CommandDefinition.MDB_EXPORT> frame = sp.first();
    String lu = frame.string(CommandDefinition.MDB_EXPORT.LU);
    String iid = frame.string(CommandDefinition.MDB_EXPORT.IID);
    String iFace = frame.string(CommandDefinition.MDB_EXPORT.INTERFACE_NAME);

    Map<String, List<String>> incTables = parseTables(frame.listOfStrings(CommandDefinition.MDB_EXPORT.INCLUDED_TABLES));
    Map<String, List<String>> exTables = parseTables(frame.listOfStrings(CommandDefinition.MDB_EXPORT.EXCLUDED_TABLES));
    boolean withFK = frame.bool(CommandDefinition.MDB_EXPORT.FK);

    // An already attached instance is reused; a different one may only be attached outside a transaction.
    String iidToUse;
    // With no IID, a fixed placeholder instance is attached, and the branch at the end exports
    // only the schema.
    if (Util.isEmpty(iid)) {
      iidToUse = "k2_empty_schema";
    } else {
      iidToUse = iid;
    }
    String attachedIID = session.attached().get(lu);
    boolean contains = attachedIID != null;
    // This is true only when something is already attached for the LU and its IID differs from the
    // one wanted here.
    boolean different = contains && !attachedIID.equals(iidToUse);
    // Auto-commit being off is taken to mean a transaction is open.
    boolean inTx = !session.transaction().getAutoCommit();
    if (!contains || (different && !inTx)) {
      session.connection().attach(lu, iidToUse, MdbCache.Mode.LATEST, false);
    } else if (different) {
      throw new IllegalArgumentException("Export for different iid is not allowed while in transaction");
    }
    try {
      // NOTE: Export schema or schema and data, based on the existence of IID name
      Schema schema = schemaOf(session.connection(), Util.rte(session::getMetaData), lu, incTables, exTables, withFK);
      // A null lookup result fails here with a message naming the interface, before any connection
      // is opened.
      FabricInterface fabricInterface = Objects.requireNonNull(InterfacesManager.getInstance().getInterface(iFace, session.environment()), "Interface " + iFace + " doesn't exist");
      if (Util.isEmpty(iid)) {
        try (Connection to = fabricInterface.getDbConnection()) {
          exportSchema(schema, to);
        }
        // A schema export reports the number of tables left in the filtered schema as the affected
        // row count.
        return FabricResult.rowsAffected(schema.tables.length);
      } else {
        String remoteIID = frame.string(CommandDefinition.MDB_EXPORT.REMOTE_IID);
        // The remote IID defaults to the local IID and becomes the `__iid` value given to every
        // exported row.
        remoteIID = Util.isEmpty(remoteIID) ? iid : remoteIID;
        int rowsExported;
        try (Connection to = fabricInterface.getDbConnection()) {
          rowsExported = exportData(session.connection(), to, schema, remoteIID);
        }
        return FabricResult.rowsAffected(rowsExported);
      }
    } finally {
      // Only an attachment made by this call is undone: either nothing was attached before, or a
      // different instance was attached and got replaced.
      if (!contains || different) {
        session.connection().detach(lu);
      }
    }
  }

  @Override
  public Set<PermissionActions> requiredPermissions() {
    return EnumSet.of(PermissionActions.READ);
  }

  /**
   * Each entry is split on dots. "T" maps T to an empty list, which means the whole table, and
   * "T.c" adds c to T's list. For example, ["A","B.x","B.y"] gives {A=[], B=[x,y]}. An entry with
   * more than one dot registers only the table part. Keys keep their case here, and
   * case-insensitive matching happens later in filteredTables.
   */
  private static Map<String, List<String>> parseTables(List<String> tables) {
    final Map<String, List<String>> tableToColumns = new HashMap<>();
    tables.stream().map(t -> t.split("\\.")).forEach(x -> {
      String t = x[0];
      var m = tableToColumns.computeIfAbsent(t, k -> new ArrayList<>());
      if (x.length == 2) {
        m.add(x[1]);
      }
    });
    return tableToColumns;
  }

  /**
   * The steps run in a fixed order. Tables excluded with the "!name!" form are dropped first, so
   * FK discovery never treats them as parents. Next, the include and exclude lists are applied,
   * `__iid` is added to tables and FKs, indexes are kept only for the surviving tables, and unique
   * indexes that FKs refer to get `__iid` prepended. When FKs are on, the last step passes the
   * indexes to ImplicitIndices.create.
   */
  static Schema schemaOf(Connection conn, DatabaseMetaData md, String name, Map<String, List<String>> incTables, Map<String, List<String>> exTables, boolean withFK) throws SQLException {
    Schema schema = SchemaBuilder.get(conn).build(name);

    // An exclusion written as "!ORDERS!" removes table ORDERS at this point, but only on an exact,
    // case-sensitive key match. Plain names are handled later in filteredTables.
    Table[] allTables = Stream.of(schema.tables).filter(t -> {
      String et = "!" + t.name() + "!";
      return !(exTables.containsKey(et));
    }).toArray(Table[]::new);

    allTables = withFK ? withFK(schema.name(), allTables, md) : allTables;
    Table[] updatedTables = filteredTables(allTables, incTables, exTables);
    updatedTables = withIID(updatedTables);
    // The table-name set here is a plain set, so an index is kept only when its table name matches
    // exactly, including case.
    Index[] filteredIndices = filterIndexes(schema.indices, Stream.of(updatedTables).map(Table::name).collect(Collectors.toSet()));
    filteredIndices = withIID(filteredIndices, updatedTables);
    if (withFK) {
      filteredIndices = ImplicitIndices.create(filteredIndices, updatedTables);
    }

    return new Schema(schema.name(), updatedTables, filteredIndices, schema.views, false);
  }

  private static Index[] withIID(Index[] indices, Table[] tables) {
    return Arrays.stream(indices).map(index -> withIID(index, tables)).toArray(Index[]::new);
  }

  /**
   * A unique index is rewritten only if its table is the parent of some FK in the given tables,
   * and the index covers one of that FK's parent columns other than `__iid`. The copy gets `__iid`
   * as its first column, and the method returns at the first match, so `__iid` is prepended at
   * most once. `__iid` pairs are skipped because withIID(Table) has already put one at the front
   * of every FK, so they would match any unique index.
   */
  private static Index withIID(Index index, Table[] tables) {
    if (index.unique) {
      String indexTable = index.tableName;
      for (Table table : tables) {
        for (FKConstraint fk : table.fks) {
          if (fk.parentTable.equalsIgnoreCase(indexTable)) {
            for (FKConstraint.ColumnPair column : fk.columns) {
              String parentColumn = column.parentColumn;
              if (!parentColumn.equalsIgnoreCase("__iid")) {
                if (Arrays.stream(index.columns).anyMatch(c -> c.name().equalsIgnoreCase(parentColumn))) {
                  IndexColumn[] newIndexColumn = new IndexColumn[index.columns.length + 1];
                  newIndexColumn[0] = new IndexColumn("__iid", true);
                  System.arraycopy(index.columns, 0, newIndexColumn, 1, index.columns.length);
                  return new Index(index.name(), newIndexColumn, true, index.tableName, index.crossLu);
                }
              }
            }
          }
        }
      }
    }
    return index;
  }

  /**
   * The table name must match exactly, including case.
   */
  private static Index[] filterIndexes(Index[] indices, Set<String> allowedTables) {
    return Stream.of(indices).
        filter(idx -> allowedTables.contains(idx.tableName)).
        toArray(Index[]::new);
  }

  /**
   * The transfer is built with no source connection, creates the schema on the target, and is
   * closed before Delta.apply runs on the same target connection.
   */
  static void exportSchema(Schema schema, Connection conn) {
    try (MdbDataTransfer dto = new MdbDataTransfer(null, conn)) {
      dto.createSchema(schema);
    }
    Delta.apply(schema, conn);
  }

  // Export data from mdb to fabric
  static int exportData(Connection from, Connection to, Schema schema, String remoteIID) {
    // begin and commit wrap the whole exportDb call. If exportDb throws, commit is skipped and the
    // transfer is still closed by try-with-resources.
    int rowsExported;
    try (MdbDataTransfer dto = new MdbDataTransfer(from, to)) {
      dto.begin();
      rowsExported = dto.exportDb(schema, new MdbDataTransfer.ColumnValue("__iid", remoteIID));
      dto.commit();
    }
    return rowsExported;
  }

  /**
   * The table lookup is case-insensitive and keeps the first table when names collide. With an
   * include list, every named table must exist, its listed columns are taken (or all of them), and
   * its FK parents are pulled in recursively. Without an include list, every table is taken with
   * all of its columns. Exclusions then remove whole tables or single columns. Kept columns stay
   * in their original table order.
   */
  private static Table[] filteredTables(Table[] allTables, Map<String, List<String>> included, Map<String, List<String>> excluded) {
    Map<String, Table> tablesMap = Arrays.stream(allTables).collect(
        Collectors.toMap(Table::name, table -> table, (e1, e2) -> e1, () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));

    Map<String, Set<String>> includedTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    if (!included.isEmpty()) {
      for (Map.Entry<String, List<String>> incTableEntry : included.entrySet()) {
        String incTableKey = incTableEntry.getKey();
        List<String> incTableValue = incTableEntry.getValue();
        Table table = tablesMap.get(incTableKey);
        if (table == null) {
          throw new IllegalArgumentException("Included table " + incTableKey + " is not found");
        }
        Set<String> incCols = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        incCols.addAll(incTableValue);
        // An included table with no listed columns means all of its columns.
        if (incCols.isEmpty()) {
          incCols.addAll(Arrays.stream(table.columns).map(Column::name).collect(Collectors.toSet()));
        }
        includedTables.put(incTableKey, incCols);
        // The traversal gets a fresh visited set for each included table, so a parent shared by
        // two included tables contributes columns to both.
        Map<String, Set<String>> m = includeLinkedTables(tablesMap, incTableKey, new HashSet<>());
        for (Map.Entry<String, Set<String>> s : m.entrySet()) {
          includedTables.computeIfAbsent(s.getKey(), k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).addAll(s.getValue());
        }
      }
    } else {
      for (Table table : allTables) {
        includedTables.put(table.name(),
                Arrays.stream(table.columns).map(Column::name).collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER))));
      }
    }

    // An exclusion with no columns drops the table. Otherwise the listed columns are removed from
    // that table's set. A table that is not in the set is ignored.
    for (Map.Entry<String, List<String>> exclude : excluded.entrySet()) {
      String excTable = exclude.getKey().trim();
      List<String> excColumns = exclude.getValue();
      if (excColumns.isEmpty()) {
        includedTables.remove(excTable);
        continue;
      }
      Set<String> incColumns = includedTables.get(excTable);
      if (incColumns != null) {
        excColumns.forEach(incColumns::remove);
      }
    }

    List<Table> tables = new ArrayList<>();
    for (Map.Entry<String, Set<String>> incTable : includedTables.entrySet()) {
      String t = incTable.getKey();
      Set<String> c = incTable.getValue();
      Table tt = tablesMap.get(t);
      // If exclusions emptied a table's column set, the table is kept unchanged with all of its
      // columns rather than reduced to none.
      if (!c.isEmpty()) {
        tables.add(new Table(tt.name(),
                Arrays.stream(tt.columns).filter(cc -> c.contains(cc.name())).toArray(Column[]::new),
                tt.textSearch, tt.fks));
      } else {
        tables.add(tt);
      }
    }
    return tables.toArray(Table[]::new);
  }

  /**
   * This is a depth-first walk over each table's FKs. For every FK it first recurses into the
   * parent, then gives the child its primary-key columns plus the FK's child columns, and gives
   * the parent the referenced columns. For example, ORDERS with FK customer_id -> CUSTOMERS.id
   * adds {id, customer_id} to ORDERS (if id is its PK) and {id} to CUSTOMERS. A table already
   * visited returns an empty map, which stops cycles.
   */
  private static Map<String, Set<String>> includeLinkedTables(Map<String, Table> tables, String inTable, Set<String> visited) {
    Map<String, Set<String>> s = new HashMap<>();
    if (visited.contains(inTable)) {
      return s;
    }
    visited.add(inTable);
    Table table = tables.get(inTable);
    for (int i = 0; i < table.fks.length; i++) {
      FKConstraint fk = table.fks[i];
      Map<String, Set<String>> ss = includeLinkedTables(tables, fk.parentTable, visited);
      Set<String> cols = ss.computeIfAbsent(table.name(), k -> new HashSet<>());
      Arrays.stream(table.columns).filter(c -> c.primaryKey).map(Column::name).forEach(cols::add);
      cols.addAll(Stream.of(fk.columns).map(cp -> cp.column).collect(Collectors.toSet()));
      ss.computeIfAbsent(fk.parentTable, k -> new HashSet<>()).addAll(Stream.of(fk.columns).map(cp -> cp.parentColumn).collect(Collectors.toSet()));
      ss.forEach((k, v) -> s.computeIfAbsent(k, x -> new HashSet<>()).addAll(v));
    }
    return s;
  }

  /**
   * The allowed set holds the names that survived the "!name!" filter, compared
   * case-insensitively. FKs whose parent table is not in this set are dropped by fkConstraints.
   */
  private static Table[] withFK(String schema, Table[] tables, DatabaseMetaData md) {
    Set<String> allowedTables = Stream.of(tables).map(Table::name).collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));
    return Arrays.stream(tables).map(table -> withFK(null, schema, table, allowedTables, md)).toArray(Table[]::new);
  }

  /**
   * Each imported-key row becomes a single-pair FkInfo, and rows that share an FK name are merged
   * in fkConstraints. An unnamed key is named table_fkcol_pkcol, for example
   * ORDERS_customer_id_id. Because that name contains the column names, each column of an unnamed
   * composite key becomes its own FK.
   */
  private static Table withFK(String catalog, String schema, Table table, Set<String> allowedTables, DatabaseMetaData md) {
    return new Table(table.name(),
            table.columns,
            table.textSearch,
            fkConstraints(allowedTables, fkrow -> Util.rte(() -> {
              try (ResultSet rs = md.getImportedKeys(catalog, schema, table.name())) {
                while (rs.next()) {
                  fkrow.row(Util.<FkInfo>rte(() -> {
                    try {
                      String fkcolumnName = rs.getString("FKCOLUMN_NAME");
                      String pkcolumnName = rs.getString("PKCOLUMN_NAME");
                      String fkName = rs.getString("FK_NAME");
                      String fk = !Util.isEmpty(fkName) ? fkName : (table.name() + "_" + fkcolumnName + "_" + pkcolumnName);
                      return new FkInfo(fk, schema, rs.getString("PKTABLE_NAME"),
                              Collections.singletonList(new FKConstraint.ColumnPair(
                                      fkcolumnName,
                                      pkcolumnName)));
                    } catch (Throwable e) {
                      // This lets the checked SQLException thrown by ResultSet reads escape the
                      // lambda unchanged.
                      throw rethrow(e);
                    }
                  }));
                }
              }
            })));
  }

  private static Table[] withIID(Table[] tables) {
    return Arrays.stream(tables).map(MdbExportCommand::withIID).toArray(Table[]::new);
  }

  /**
   * Every FK gets ("__iid","__iid") as its first column pair, so child rows link only to parent
   * rows of the same instance.
   */
  private static Table withIID(Table table) {
    List<FKConstraint> newFK = new ArrayList<>();
    for (FKConstraint fk : table.fks) {
      FKConstraint.ColumnPair[] fkCP = new FKConstraint.ColumnPair[fk.columns.length + 1];
      System.arraycopy(fk.columns, 0, fkCP, 1, fk.columns.length);
      fkCP[0] = new FKConstraint.ColumnPair("__iid", "__iid");
      newFK.add(new FKConstraint(fk.name(), fk.parentSchema, fk.parentTable, fkCP));
    }
    return new Table(table.name(), appendIID(table.columns), table.textSearch, newFK.toArray(FKConstraint[]::new));
  }

  /**
   * Any existing "__iid" column (exact case) is dropped and a new TEXT `__iid` column is placed
   * first. Primary-key columns follow, then the rest. For example, (name, id PK, __iid) becomes
   * (__iid, id, name). The flag passed as the fifth argument is true only when the table has at
   * least one primary-key column, because it is evaluated before the insertion.
   */
  private static Column[] appendIID(Column[] columns) {
    List<Column> pklist = new ArrayList<>();
    List<Column> nopklist = new ArrayList<>();
    for (Column c : columns) {
      if (!c.name().equals("__iid")) {
        if (c.primaryKey) {
          pklist.add(c);
        } else {
          nopklist.add(c);
        }
      }
    }
    pklist.addFirst(new Column("__iid", Type.TEXT, 0, true, !pklist.isEmpty(), null));
    pklist.addAll(nopklist);
    return pklist.toArray(Column[]::new);
  }

  /**
   * In a single row this record carries one column pair. Inside fkConstraints it collects all
   * pairs of one named FK.
   */
  record FkInfo(String fk, String parentSchema, String parentTable,
                List<FKConstraint.ColumnPair> columnPairs) {
  }

  @FunctionalInterface
  interface FkRow {
    void row(FkInfo fkInfo);
  }

  /**
   * fkConstraints supplies a FkRow callback, and the iterator pushes each metadata row into it,
   * which keeps ResultSet handling inside withFK.
   */
  @FunctionalInterface
  interface FkIterator {
    void next(FkRow fkRow);
  }

  /**
   * Rows are grouped by FK name and their column pairs are appended in row order. Only FKs whose
   * parent table is in allowedTables are returned.
   */
  private static FKConstraint[] fkConstraints(Set<String> allowedTables, FkIterator fkItr) {
    Map<String, FkInfo> fkMap = Util.map();

    fkItr.next(rowInfo -> {
      FkInfo fki = fkMap.computeIfAbsent(rowInfo.fk(), name -> Util.rte(() -> new FkInfo(name,
              rowInfo.parentSchema(),
              rowInfo.parentTable(),
              new ArrayList<>())));
      fki.columnPairs().add(new FKConstraint.ColumnPair(rowInfo.columnPairs().getFirst().column,
              rowInfo.columnPairs().getFirst().parentColumn));
      fkMap.put(rowInfo.fk(), fki);
    });
    return fkMap.entrySet().stream()
            .filter(f -> allowedTables.contains(f.getValue().parentTable))
            .map(entry -> new FKConstraint(entry.getKey(),
                    entry.getValue().parentSchema(),
                    entry.getValue().parentTable(),
                    entry.getValue().columnPairs().toArray(new FKConstraint.ColumnPair[0])))
            .toArray(FKConstraint[]::new);
  }

  // Rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so a checked throwable passes the compiler. The RuntimeException
    // return type lets callers write "throw rethrow(e)".
    throw (T) thrown;
  }
}
