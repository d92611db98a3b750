/*
 * Runs a SyncExecution for a single common-area table. The table name is parsed with TableSchema,
 * using "common" as the default schema. Its version bookkeeping lives in that schema's
 * _k2_main_info row, keyed by the upper-cased table name. The overrides keep only the population
 * matching the input iid, read and write that version row, and record sync errors through the
 * common tables manager. Every query uses the inherited connection.
 */
package com.jaltenor.fabric.session.sync.local;

import com.jaltenor.cdbms.execution.SyncExecutionOptions;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.shared.VersionInfo;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.commonArea.CommonTablesManagerFactory;
import com.jaltenor.fabric.session.FabricSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class SyncCommonAreaExecution extends SyncExecution {

    private final String GET_VERSION_STATEMENT = "select version_timestamp from %s._k2_main_info where lu_name = ?";
    /**
     * INSERT OR REPLACE overwrites any row that conflicts on a unique key instead of failing, so
     * repeated saves succeed.
     */
    private final String SET_SCHEMA_VERSION = "INSERT OR REPLACE INTO %s._k2_main_info(lu_name, version, instance_id, version_timestamp) VALUES (?,?,?,?)";
    private final String tableName;

    public SyncCommonAreaExecution(String tableName) {
        this(tableName, false);
    }

    public SyncCommonAreaExecution(String tableName, boolean debug) {
        super(debug);
        this.tableName = tableName;
    }

    @Override
    List<TablePopulation> filterPopulations(List<TablePopulation> populations) {
        // Each population is kept when its schemaAndTableName equals the input's iid, ignoring
        // case. The context input must be a SyncExecutionOptions.
        return populations.stream().filter(p -> {
            SyncExecutionOptions input = (SyncExecutionOptions) context().input();
            return p.getTableObject().schemaAndTableName.equalsIgnoreCase(input.iid());
        }).collect(Collectors.toList());
    }

    @Override
    protected void setSchemaVersion(String luName, String commonTableName, long version, long timestamp) throws SQLException {

        // The luName argument is not used. Both lu_name and instance_id receive the upper-cased
        // table part, so "Countries" is stored as "COUNTRIES" in both columns.
        TableSchema ts = TableSchema.parse(commonTableName, "common");
        String sql = String.format(SET_SCHEMA_VERSION, ts.schemaName);
        String upperTable = ts.tableName.toUpperCase();
        try (PreparedStatement stmt = super.connection.prepareStatement(sql)) {
            stmt.setString(1, upperTable);
            stmt.setLong(2, version);
            stmt.setString(3, upperTable);
            stmt.setLong(4, timestamp);
            stmt.execute();
        }
    }

    @Override
    protected synchronized long version() {

        long ver = 0;
        TableSchema ts = TableSchema.parse(tableName, "common");

        try (PreparedStatement prpStmt = super.connection.prepareStatement(String.format(GET_VERSION_STATEMENT, ts.schemaName))) {
            prpStmt.setString(1, ts.tableName.toUpperCase());
            try (ResultSet rs = prpStmt.executeQuery()) {
                if (rs.next()) {
                    ver = rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get version for common table " + ts, e);
        }

        return ver;
    }


    @Override
    protected VersionInfo getVersion(String luName) throws SQLException {

        VersionInfo versionInfo = new VersionInfo();
        TableSchema ts = TableSchema.parse(tableName, "common");

        // Unlike the other statements, this one quotes the schema and table identifiers.
        String query = String.format("select version, version_timestamp from \"%s\".\"_k2_main_info\" where lu_name = ?", ts.schemaName);
        try (PreparedStatement stmt = super.connection.prepareStatement(query)) {
            stmt.setString(1, ts.tableName.toUpperCase());
            try (ResultSet rs = stmt.executeQuery();) {
                if (rs.next()) {
                    versionInfo.number = rs.getLong(1);
                    versionInfo.timestamp = rs.getLong(2);
                }
            }
        } catch (SQLException e) {
            // In that case the empty VersionInfo created above is returned unchanged.
            if (e.getErrorCode() != 1) { //checks if not exception "SQL error or missing database"
                throw e;
            }

        }
        return versionInfo;

    }

    @Override
    protected void saveSyncError(TableObject currentTableObject, String populationName, String errorMsg) {
        try {
            // outside auto-commit, record the error asynchronously on a cloned connection
            if (!super.connection.getAutoCommit()) {
                // The catch below covers only getAutoCommit and the synchronous branch. Exceptions
                // raised inside the async task never reach it.
                CompletableFuture.runAsync(() -> {
                    Util.safeExecution((Util.WrapProcedure) () -> {
                        // The cloned connection is closed by try-with-resources once the error has
                        // been written.
                        try (Connection c = FabricSessionService.clone(super.connection.unwrap(FabricSession.class))) {
                            CommonTablesManagerFactory.getInstance().getManager().addSyncError(tableName, populationName, errorMsg, c);
                        }
                    });
                });
            } else {
                // In auto-commit mode the error is written synchronously on the sync's own
                // connection.
                CommonTablesManagerFactory.getInstance().getManager().addSyncError(tableName, populationName, errorMsg, super.connection);
            }
        } catch (SQLException e) {
            log.error("Failed to save sync error", e);
        }
    }
}
