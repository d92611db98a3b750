/*
 * Cleans per-schema bookkeeping rows when tables are removed, and prunes population rows that no
 * longer match an LU type. handle takes the "removed" changes from a Delta and sends them to
 * removeForLu or removeForCommonArea; both end in remove, which deletes _k2_objects_info rows only
 * for tables the LU type no longer lists. For a schema in the reference LU type's refSchemas, that
 * last step runs about three seconds later on a new connection and a one-thread scheduler; other
 * common schemas have _k2_main_info, _k2_objects_info and _k2_read_pos emptied at once.
 * normalizePopulations works alone and deletes _k2_objects_info rows whose object_name is not a
 * population the LU type defines for that table.
 */
package com.jaltenor.fabric.session.common;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.DeltaEvent;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.sql.SchemaMetadata;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.jaltenor.fabric.common.TableSchema.concat;
import static com.jaltenor.fabric.common.jdbc.JdbcUtil.execute;
import static com.jaltenor.fabric.common.jdbc.JdbcUtil.query;
import static com.jaltenor.fabric.commonArea.CommonTablesAPI.dropTables;
import static com.jaltenor.fabric.session.Fabric.getFabricDbConnection;
import static com.jaltenor.fabric.session.Fabric.getTypeByName;
import static com.jaltenor.fabric.session.Fabric.luTypeList;
import static java.lang.String.format;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

public class DeltaHandler {
    private final static Log logger = Log.a(DeltaHandler.class);

    /**
     * A null luType does nothing; only LUDB objects whose schemaName equals schemaName, ignoring
     * case, are processed, each by its upper-cased schema-and-table name.
     */
    public static void normalizePopulations(FabricDBConnection connection, LUType luType, String schemaName) {
        if (luType != null) {
            for (LudbObject table : luType.ludbObjects.values()) {
                try {
                    if (table.schemaName.equalsIgnoreCase(schemaName)) {
                        normalizeTablePopulations(table.schemaAndTableName.toUpperCase(), luType, connection, schemaName);
                    }
                } catch (Exception ex) {
                    logger.warn("Failed to normalize populations for lu " + luType.luName, ex);
                }
            }
        }
    }

    /**
     * Only "removed" changes act; a null or EMPTY delta, or one with no removals, leaves the
     * database untouched.
     */
    public static void handle(Delta d, FabricDBConnection connection, String schemaName, boolean isCommon) {
        List<String> removedTables = getTablesByAction(d, DeltaEvent.DeltaEventAction.removed);

        if (!removedTables.isEmpty()) {
            if (isCommon) {
                removeForCommonArea(connection, removedTables, schemaName);
            } else {
                removeForLu(connection, removedTables, schemaName);
            }
        }
    }

    /**
     * Builds the LU's population names for this table by matching schemaAndTableName ignoring
     * case, reads the table's stored object_name rows, and deletes each stored name the LU lacks;
     * e.g. LU {A} and stored {A, B} deletes only B.
     */
    private static void normalizeTablePopulations(String tableName, LUType luType, FabricDBConnection connection, String schema) throws SQLException {
        Set<String> luPopulations = luType.getPopulationCollection().parallelStream()
                .filter(population -> population.getTableObject().schemaAndTableName.equalsIgnoreCase(tableName))
                .map(population -> population.getPopulationName()).collect(toSet());

        // The table_name column is compared with TableSchema.parseTableName's result, not with the
        // qualified name passed in.
        String tbl = TableSchema.parseTableName(tableName);
        Set<String> tablePopulations = new HashSet<>();

        String sql = format("SELECT object_name FROM \"%s\".\"_k2_objects_info\" WHERE table_name=?", schema);
        // All stored names are read into a set before any delete runs.
        query(connection, sql, tbl).each(row -> tablePopulations.add(row.getString("object_name")));

        sql = format("DELETE FROM \"%s\".\"_k2_objects_info\" WHERE table_name=? and object_name=?", schema);

        for (String pop : tablePopulations) {
            if (!luPopulations.contains(pop)) {
                execute(connection, sql, tbl, pop);
            }
        }
    }

    private static List<String> getTablesByAction(Delta d, DeltaEvent.DeltaEventAction eventAction) {
        if (d == null || d == Delta.EMPTY) {
            return Collections.emptyList();
        }

        return d.changes().stream()
                .filter(change -> change.action.equals(eventAction))
                .map(change -> change.object.name())
                .collect(Collectors.toList());
    }

    /**
     * Remembers whether the schema was already exclusive; remove runs only while exclusivity is
     * held, and release happens only when it was not held on entry, so a caller's exclusive mode
     * survives.
     */
    private static void removeForLu(FabricDBConnection connection, List<String> removedTables, String schema) {
        boolean isExclusive = connection.isExclusive(schema);
        if (isExclusive || connection.exclusive(schema, true)) {
            remove(connection, removedTables, schema);
        }

        if (!isExclusive) {
            connection.exclusive(schema, false);
        }
    }

    /**
     * Both deletes share one try, so if the first fails the second is skipped and the error is
     * only logged.
     */
    public static void cleanSystemTablesForCommon(FabricDBConnection connection, String schema) {
        try {
            String sql = format("DELETE FROM \"%s\".\"_k2_main_info\"", schema);
            execute(connection, sql);

            sql = format("DELETE FROM \"%s\".\"_k2_objects_info\"", schema);
            execute(connection, sql);
        } catch (SQLException sqlEx) {
            logger.error("Failed to clean system tables for schema " + schema, sqlEx);
        }
    }

    private static void removeForCommonArea(FabricDBConnection connection, List<String> removedTables, String schema) {
        // Each removed name is prefixed with the schema through TableSchema.concat before the drop
        // and all later steps.
        List<String> removedTablesSchema = removedTables.stream().map(t -> concat(schema, t)).collect(toList());
        dropTables(removedTablesSchema);

        Optional<LUType> refLu = Fabric.tryGetRefType();
        // The reference branch applies only when a reference LU type exists and lists this schema
        // in refSchemas.
        if (refLu.isPresent() && refLu.get().refSchemas.contains(schema)) {
            removedTablesSchema.forEach(t -> {
                try {
                    String sql = format("DELETE FROM \"%s\".\"_k2_main_info\" WHERE lu_name=?", schema);
                    // The lu_name column is matched against the parsed, upper-cased table name.
                    execute(connection, sql, TableSchema.parseTableName(t.toUpperCase()));
                } catch (SQLException sqlEx) {
                    logger.error("Failed to clean _k2_main_info table for " + t, sqlEx);
                }
            });

            removedTablesSchema.forEach(t -> SchemaMetadata.instance().removeTable(t, schema));

            // The _k2_objects_info cleanup is delayed 3 seconds and uses its own connection,
            // closed by try-with-resources; shutdown stops new submissions, but under the JDK's
            // default policy the delayed task still runs.
            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            executorService.schedule(() -> {
                try (Connection conn = getFabricDbConnection()) {
                    remove(conn, removedTablesSchema, schema);
                } catch (Exception ex) {
                    logger.warn("Failed to get fabric connection", ex);
                }
            }, 3, TimeUnit.SECONDS);
            executorService.shutdown();
        } else {
            // Outside the reference case, all three system tables are emptied; the first failing
            // delete skips the remaining ones.
            try {
                String sql = format("DELETE FROM \"%s\".\"_k2_main_info\"", schema);
                execute(connection, sql);

                sql = format("DELETE FROM \"%s\".\"_k2_objects_info\"", schema);
                execute(connection, sql);

                sql = format("DELETE FROM \"%s\".\"_k2_read_pos\"", schema);
                execute(connection, sql);
            } catch (SQLException sqlEx) {
                logger.error("Failed to clean system tables for " + schema, sqlEx);
            }
        }
    }

    /**
     * Derives the LU name from the schema; if it is not a registered type, every listed table's
     * rows are deleted, otherwise tables still in ludbObjects are kept, e.g. removed [A, B] with B
     * still defined deletes only A's rows.
     */
    private static void remove(Connection connection, List<String> removedTables, String schema) {
        String luName = com.jaltenor.cdbms.shared.Utils.getLuNameFromSchema(schema);
        LUType luType = luTypeList().contains(luName) ? getTypeByName(luName) : null;
        removedTables.forEach(t -> {
            try {
                if (luType == null || !luType.ludbObjects.containsKey(t)) {
                    logger.info("Deleting data for table {} from {}._k2_objects_info", t, schema);

                    String sql = format("DELETE FROM \"%s\".\"_k2_objects_info\" WHERE table_name=?", schema);
                    execute(connection, sql, TableSchema.parseTableName(t.toUpperCase()));
                }
            } catch (SQLException sqlEx) {
                logger.error("Failed to clean _k2_objects_info table for " + t, sqlEx);
            }
        });
    }
}
