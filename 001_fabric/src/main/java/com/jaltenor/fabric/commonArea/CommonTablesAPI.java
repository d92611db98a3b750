package com.jaltenor.fabric.commonArea;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.RefRestoreModule;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.session.Fabric;

import java.sql.SQLException;
import java.util.List;

/**
 * Entry points of the common area: table transactions, table deploy and drop.
 */
public class CommonTablesAPI {
    private static final Log log = Log.a(CommonTablesAPI.class);

    private CommonTablesAPI() {
    }

    public static CommonTableTransaction beginTransaction(String table) {
        return beginTransaction(table, false);
    }

    /**
     * A transaction on the table (an unqualified name is in schema "common"); a local one is not
     * published to the other nodes.
     */
    public static CommonTableTransaction beginTransaction(String table, boolean local) {
        return new CommonAreaTransaction(TableSchema.parse(table, "common").toString(), local);
    }

    /**
     * Deploys one common table of the schema, whose tables and indices the schema's deploy created: this
     * node starts applying the table's updates, and a table never synced on this node is restored from the
     * schema's backup when there is one. Indices are created with the table, so postIndexCreate changes
     * nothing here.
     */
    public static void deploy(Schema schema, String table, boolean postIndexCreate) {
        String name = TableSchema.parseTableName(table);
        if (schema == null || schema.getTable(name) == null) {
            throw new IllegalArgumentException("Common table " + table + " is not in its schema");
        }
        LocalCommonTablesManager.INSTANCE.prepareResources(List.of(TableSchema.concat(schema.name, name)));
        RefRestoreModule.restoreIfNeverSynced(schema.name, name);
    }

    /**
     * Drops the schema-qualified common tables: their consumers, topics and data on this node.
     */
    public static void dropTables(List<String> tables) {
        if (tables.isEmpty()) {
            return;
        }
        try (FabricDBConnection c = Fabric.getFabricDbConnection()) {
            for (String t : tables) {
                LocalCommonTablesManager.INSTANCE.stop(t, true);
                TableSchema ts = TableSchema.parse(t, "common");
                try {
                    JdbcUtil.execute(c, "DROP TABLE IF EXISTS \"" + ts.schemaName + "\".\"" + ts.tableName + "\"");
                    log.info("Common table {} dropped", ts);
                } catch (SQLException e) {
                    // A removed schema is no longer attached; its file goes with the schema.
                    log.warn("Common table {} not dropped: {}", ts, e.getMessage());
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to drop the common tables " + tables, e);
        }
    }
}
