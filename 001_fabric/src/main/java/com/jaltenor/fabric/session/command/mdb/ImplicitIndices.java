package com.jaltenor.fabric.session.command.mdb;

import com.jaltenor.fabric.fabricdb.metadata.FKConstraint;
import com.jaltenor.fabric.fabricdb.metadata.Index;
import com.jaltenor.fabric.fabricdb.metadata.IndexColumn;
import com.jaltenor.fabric.fabricdb.metadata.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Adds unique indexes that foreign keys imply on their parent tables when no existing index
 * already covers the referenced columns.
 */
final class ImplicitIndices {

    private ImplicitIndices() {

    }

    /**
     * Ensures that each table has a unique constraint matching its foreign key constraint's parent table columns.
     * If no matching unique constraint is found, creates the implied implicit index and adds it to the existing indices.
     *
     * @param indices existing indices
     * @param tables  schema tables
     * @return a new array of indices including implicit indices for foreign key referenced tables
     */
    public static Index[] create(Index[] indices, Table[] tables) {
        Map<String, Table> tablesMap = mapTablesByName(tables);
        Map<String, List<Index>> tableIndices = groupIndicesByTable(indices);

        for (Table table : tables) {
            for (FKConstraint fk : table.fks) {
                ensureParentTableHasUniqueConstraint(fk, table, tablesMap, tableIndices);
            }
        }

        // The result is grouped by table name in case-insensitive order, not in the input order,
        // and holds every input index plus the added ones.
        return tableIndices.values().stream().flatMap(Collection::stream).toArray(Index[]::new);
    }

    /**
     * Creates a mapping of table names to Table objects.
     */
    private static Map<String, Table> mapTablesByName(Table[] tables) {
        // Table names are compared case-insensitively, and on a duplicate name the first table
        // wins.
        return Arrays.stream(tables).collect(Collectors.toMap(Table::name, table -> table, (existing, replacement) -> existing,
                () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
    }

    /**
     * Groups indices by their corresponding table names.
     */
    private static Map<String, List<Index>> groupIndicesByTable(Index[] indices) {
        return Arrays.stream(indices).collect(Collectors.groupingBy(index -> index.tableName, () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER), Collectors.toList()));
    }

    /**
     * Ensures that the parent table of a foreign key constraint has a unique constraint
     * that matches the foreign key columns. Adds an implicit index if necessary.
     */
    private static void ensureParentTableHasUniqueConstraint(FKConstraint fk, Table table, Map<String, Table> tablesMap,
                                                             Map<String, List<Index>> tableIndices) {
        Table parentTable = tablesMap.get(fk.parentTable);
        // A foreign key whose parent table is not among the given tables gets no implicit index.
        if (parentTable == null) {
            return;
        }

        // A case-insensitive sorted set, so repeated parent columns collapse and the index columns
        // come out in alphabetical order, not foreign key order.
        Set<String> parentColumns = Arrays.stream(fk.columns)
                .map(cp -> cp.parentColumn)
                .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));

        // The default list is not stored in the map; only the computeIfAbsent below adds an entry.
        List<Index> parentTableIndices = tableIndices.getOrDefault(fk.parentTable, new ArrayList<>());

        // Any existing index counts, unique or not, if all its columns are among the parent
        // columns; an index with no columns matches because allMatch on an empty stream is true.
        boolean containsAllParentColumns = parentTableIndices.stream().anyMatch(index -> indexCoversColumns(index, parentColumns));

        if (!containsAllParentColumns) {
            Index implicitIndex = createImplicitIndex(table.name(), fk.parentTable, parentColumns);
            // Stored back into the map so a later foreign key on the same parent columns finds
            // this index and does not add a second one.
            tableIndices.computeIfAbsent(fk.parentTable, k -> new ArrayList<>()).add(implicitIndex);
        }
    }

    /**
     * Checks if all columns of the index are among the specified columns.
     */
    private static boolean indexCoversColumns(Index index, Set<String> columns) {
        return Arrays.stream(index.columns).map(IndexColumn::name).allMatch(columns::contains);
    }

    /**
     * Creates an implicit unique index for the given columns and parent table.
     */
    private static Index createImplicitIndex(String tableName, String parentTableName, Set<String> columns) {
        IndexColumn[] indexColumns = columns.stream().map(column -> new IndexColumn(column, true)).toArray(IndexColumn[]::new);
        String colnames = String.join("_", columns);
        // Only the column part is cut to 50 characters. For example, parent "orders" with columns
        // {b, A} gives "ORDERS_A_b_unique_idx".
        String indexName = "%s_%s_unique_idx".formatted(parentTableName.toUpperCase(), colnames.substring(0, Math.min(50, colnames.length())));
        return new Index(indexName, indexColumns, true, parentTableName);
    }

}
