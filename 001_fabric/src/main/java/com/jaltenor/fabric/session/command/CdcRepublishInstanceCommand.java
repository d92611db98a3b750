/*
 * Re-sends the current content of one instance of a CDC LU as CDC messages. boundExecute validates
 * the LU, the requested CDC types and tables, attaches the instance if it is not already attached,
 * and calls execute. A finally block then restores whatever instance was attached before. For each
 * table, execute optionally sends a delete-table message and then one INSERT change per row read
 * from the table. It commits the updater at the end, or rolls back on any exception. The result is
 * a single "Handled" row, 1 when there were CDC tables to send and 0 otherwise.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.cdbms.utils.LuTypeUtils;
import com.jaltenor.fabric.cdc.CdcRepublishInstanceData;
import com.jaltenor.fabric.cdc.CdcUpdater;
import com.jaltenor.fabric.cdc.msgs.CdcDeleteTables;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.datachange.DataChangeType;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.CDC_REPUBLISH_INSTANCE;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.sql.SchemaMetadata;

import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CdcRepublishInstanceCommand extends SimpleFabricCommand<CDC_REPUBLISH_INSTANCE> {

    private static final Log logger = Log.a(CdcRepublishInstanceCommand.class);

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CDC_REPUBLISH_INSTANCE> statementParams) throws SQLException {
        StatementParamsFrame<CDC_REPUBLISH_INSTANCE> stmt = statementParams.first();
        String luName = stmt.string(CDC_REPUBLISH_INSTANCE.LU_NAME);
        String entityId = stmt.string(CDC_REPUBLISH_INSTANCE.INSTANCE_ID);
        // TRUNCATE defaults to true when the parameter is absent.
        boolean truncate = !stmt.contains(CDC_REPUBLISH_INSTANCE.TRUNCATE)
                || stmt.bool(CDC_REPUBLISH_INSTANCE.TRUNCATE);
        List<String> tables = stmt.listOfStrings(CDC_REPUBLISH_INSTANCE.TABLES);
        List<String> cdcTypes = stmt.listOfStrings(CDC_REPUBLISH_INSTANCE.TYPES);

        validate(session, luName);

        LUType luType = Fabric.getTypeByName(luName);

        validateCdcTypes(cdcTypes, luName);

        // An empty TABLES list falls back to comma-separated names under the scope key
        // cdc_republish_instance_tables; the names are not trimmed, so "a, b" yields " b".
        if (Util.isEmpty(tables) && !Util.isEmpty(session.scope().string("cdc_republish_instance_tables"))) {
            tables = Arrays.asList(session.scope().string("cdc_republish_instance_tables").split(","));
        }

        // Validation runs after the fallback, so names taken from the scope are checked as well.
        validateCdcTables(tables, luType);

        CdcRepublishInstanceData data = CdcRepublishInstanceData.from(tables, cdcTypes, luType);

        // The previously attached instance is remembered so that revertScope can restore it.
        String prevAttachedEntity = session.attached().get(luName);
        try {
            if (!Objects.equals(prevAttachedEntity, entityId)) {
                // Attaches only when a different instance, or none, is attached, and does so with
                // SyncMode.OFF.
                session.attach(luName, entityId, SyncMode.OFF);
            }

            execute(
                    session,
                    CdcUpdater.instance(session, luName),
                    luName,
                    entityId,
                    data,
                    truncate);

            String[] cols = {"Handled"};
            Type[] types = {Integer.class};
            Integer[] handled = {Util.isEmpty(data.getCdcTables()) ? 0 : 1};
            List<Object[]> rows = new LinkedList<>();
            rows.add(handled);
            return FabricResult.simple(cols, types, rows);
        } finally {
            revertScope(session, luName, prevAttachedEntity);
        }
    }

    /**
     * Acts only if the attachment changed. It detaches when nothing was attached before, and
     * otherwise reattaches the previous instance with SyncMode.OFF.
     */
    private static void revertScope(FabricSession session, String luName, String prevAttachedEntity) {
        if (!Objects.equals(session.attached().get(luName), prevAttachedEntity)) {
            if (Util.isEmpty(prevAttachedEntity)) {
                session.detach(luName);
            } else {
                session.attach(luName, prevAttachedEntity, SyncMode.OFF);
            }
        }
    }

    private void validateCdcTables(List<String> tables, LUType luType) {
        // This check runs even when no tables were requested, so an LU with no CDC tables always
        // fails.
        if (Util.isEmpty(SchemaMetadata.instance().getCdcTables(luType.luName))) {
            throw new IllegalArgumentException(String.format("No cdc tables found for lu %s", luType.luName));
        }

        if (Util.isEmpty(tables)) {
            return;
        }

        Set<String> invalid = new HashSet<>();
        tables.forEach(table -> {
            // Each name is looked up in the LU's ludb objects. Unknown names and non-CDC tables
            // are gathered and reported together, for example "t1,t2 are not valid cdc table/s for
            // lu X", in HashSet order.
            LudbObject tbl = luType.ludbObjects.get(table);
            if (tbl == null) invalid.add(table);
            else if (!SchemaMetadata.instance().isCdcTable(luType.luName, tbl.ludbObjectName)) invalid.add(table);

        });

        if (!invalid.isEmpty())
            throw new IllegalArgumentException(String.format("%s %s not valid cdc table/s for lu %s",
                    String.join(",", invalid), invalid.size() > 1 ? "are" : "is", luType.luName));

    }

    private static void validateCdcTypes(List<String> cdcTypes, String luName) {
        Set<String> luCdcTypes = SchemaMetadata.instance().cdcTypes(luName);

        // An LU with no CDC types fails even when no types were requested; requested types not
        // defined for the LU are gathered and reported together.
        if (Util.isEmpty(luCdcTypes)) {
            throw new IllegalArgumentException(String.format("No cdc types found for lu %s", luName));
        }

        if (Util.isEmpty(cdcTypes)) {
            return;
        }

        Set<String> invalid = new HashSet<>();
        cdcTypes.forEach(cdcType -> {
            if (!luCdcTypes.contains(cdcType)) {
                invalid.add(cdcType);
            }
        });

        if (!invalid.isEmpty())
            throw new IllegalArgumentException(String.format("%s %s not valid cdc type/s for lu %s",
                    String.join(",", invalid), invalid.size() > 1 ? "are" : "is", luName));
    }

    private static void validate(FabricSession session, String luName) {
        session.validateLuType(luName);
        if (!LuTypeUtils.isCdcLu(luName))
            throw new IllegalArgumentException(String.format("LU type %s is not a cdc", luName));
    }

    /**
     * Public and static, so callers can pass their own updater. Every message goes through that
     * updater, which is committed once after all tables are sent.
     */
    public static void execute(
            FabricSession session,
            CdcUpdater fabricCdcUpdater,
            String luName,
            String entityId,
            CdcRepublishInstanceData data,
            boolean truncate) throws SQLException {
        if (Util.isEmpty(data.getCdcTables())) {
            logger.debug("No cdc data found");
            return;
        }

        // The default pre-step sends a delete message for the whole table, limited to the
        // requested CDC types, before its rows are re-sent.
        PreRun pr = (cdcUpdater, table) ->
                cdcUpdater.send(CdcUpdater.builder()
                        .lu(luName)
                        .iid(entityId)
                        .message(new CdcDeleteTables(Collections.singleton(table)))
                        .cdcTypes(data.getCdcTypes())
                        .build());

        // Without truncate the pre-step does nothing, so rows are sent without a prior delete.
        if (!truncate) {
            pr = (cdcUpdater, table) -> {
            };
        }

        try {
            for (String table : data.getCdcTables()) {
                pr.run(fabricCdcUpdater, table);

                populateTable(session, fabricCdcUpdater, table, luName, entityId);
            }

            fabricCdcUpdater.commit();
        } catch (Exception ex) {
            // Rollback runs through Util.safeExecution, and the original exception is then
            // rethrown.
            Util.safeExecution(fabricCdcUpdater::rollback);
            throw ex;
        }
    }

    interface PreRun {
        void run(CdcUpdater cdcUpdater, String table);
    }

    private static void populateTable(FabricSession session, CdcUpdater cdcUpdater, String table, String luName, String entityId) throws SQLException {
        // The LU and table names are formatted into a quoted SELECT over the table's stored rows.
        try (
                PreparedStatement stmt =
                        session.prepareStatement(String.format("SELECT * FROM '%s'.'%s'",
                                luName,
                                table));
                ResultSet rs = stmt.executeQuery()) {
            int colCount = rs.getMetaData().getColumnCount();

            List<String> columns = new ArrayList<>();
            // JDBC column indexes start at 1, so the loops run from 1 to colCount inclusive.
            for (int i = 1; i <= colCount; i++) {
                columns.add(rs.getMetaData().getColumnName(i));
            }
            while (rs.next()) {
                List<Object> newVals = new ArrayList(colCount);
                for (int i = 1; i <= colCount; i++) {
                    newVals.add(rs.getObject(i));
                }
                // Old values are null because each row is sent as a fresh INSERT.
                TableDataChange dataChange = new TableDataChange(DataChangeType.INSERT, table, columns, null, newVals);
                // The scope value cdc_more_data is read again for every row and passed with each
                // message.
                cdcUpdater.send(CdcUpdater.builder()
                        .lu(luName)
                        .iid(entityId)
                        .message(dataChange, true, session.scope().string("cdc_more_data"))
                        .build());
            }
        }
    }
}
